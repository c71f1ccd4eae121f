/*
 * Maps fixed positions to localized text: each index picks one Android string resource id from
 * messageIds and one text key from whichever key list matches the backend saved in preferences.
 * getString is the only public method. It calls selectKeys to read the backend from
 * AppPreferences, hands the chosen key list and messageIds to a new DynamicTitles, and returns
 * what getTitle gives for that index and those format arguments. The three lists are static and
 * shared by every call, so lookups depend on their order staying in step.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has no instance state; the lists and the lookup are all static, so every caller in the process
 * shares them.
 */
public class LocalizedStrings {
	
	// Server-side text keys, index-aligned with messageIds
	public final static List<String> defaultKeys = new ArrayList<String>() {{
		// Index 0: this key, the expenses key res_ct_settings_ and R.string.settings all sit at
		// position 0. So getString(context, 0) under any non-expenses backend passes this list and
		// messageIds to DynamicTitles for that position.
		add("310047");
		add("310042");
		add("309993");
		add("310088");
		add("310087");
		add("309876");
		add("309931");
		add("310022");
		add("309934");
		add("309933");
		add("309932");
		add("309926");
		add("310096");
		add("310095");
		add("309871");
		add("309867");
		add("310071");
		add("310107");
		add("309889");
		add("310050");
		add("309866");
		// Index 21 pairs with res_native_app_309920 in expensesKeys and R.string.done in
		// messageIds. The expenses key repeats this number after a fixed prefix.
		add("309920");
		add("55929");
		add("39502");
		add("309925");
		add("309918");
		add("26662");
		add("310287");
		add("310054");
		add("311424");
		add("311425");
		add("309937");
		add("311728");
		add("311729");
		add("310111");
		add("318551");
		add("311731");
		add("311732");
		add("311733");
		add("309911");
		add("311734");
		add("311735");
		add("7900");
		add("311736");
		add("311737");
		add("311738");
		add("311739");
		add("39218");
		add("311740");
		add("311741");
		add("311742");
		add("311743");
		add("311744");
		add("311748");
		add("311749");
		add("311750");
		add("40340");
		add("311751");
		add("311752");
		add("311753");
		add("311754");
		add("311755");
		add("311756");
		add("");
		add("311757");
		add("");
		add("311758");
		add("311759");
		add("311760");
		add("");
		add("311761");
		add("311762");
		add("311763");
		add("50257");
		// Index 74 pairs with res_native_app_40951 in expensesKeys and R.string.password in
		// messageIds. The entries just before it line up the same way: index 73 is res_client and
		// R.string.client.
		add("40951");
		add("311764");
		add("311765");
		add("55552");
		add("4774");
		add("40637");
		add("40868");
		add("10973");
		add("310016");
		add("310028");
		add("309971");
		add("309968");
		add("310015");
		add("310027");
		add("");
		add("");
		add("");
		add("");
		add("312394");
		add("41230");
		add("312579");
		add("315437");
		add("315579");
		add("40199");
		add("861");
		add("312610");
		add("309888");
		add("310061");
		add("39055");
		add("309961");
		add("309883");
		add("316733");
		add("312582");
		add("55897");
		add("39329");
		add("317313");
		add("310102");
		add("310119");
		add("310101");
		add("317870");
		add("316599");
		add("316590");
		add("318272");
		add("316595");
		add("316587");
		add("316601");
		add("316589");
		add("316596");
		add("316602");
		add("316600");
		add("316598");
		add("316594");
		add("316591");
		add("318274");
		add("318492");
		add("316585");
		add("52188");
		add("47309");
		add("39855");
		add("");
		// Index 134 starts a run that ends at index 157. In that run, each expensesKeys entry at
		// the same index is res_native_app_ followed by the number here; for example 320799 here
		// matches res_native_app_320799 there. Editing one side of the run without the other
		// breaks that correspondence.
		add("320799");
		add("19955");
		add("316584");
		add("310063");
		add("321826");
		add("321827");
		add("321828");
		add("321829");
		add("325282");
		add("40866");
		add("45169");
		add("44911");
		add("36984");
		add("58195");
		add("39025");
		add("328758");
		add("548875");
		add("328547");
		add("15035");
		add("328408");
		add("310009");
		add("15036");
		add("");
		add("306332");
		add("316603");
		add("309962");
		add("310116");
		add("310086");
		add("309949");
		add("346396");
		add("346504");
		add("346640");
		// Last default entry. A new text must be added at the same position in defaultKeys,
		// expensesKeys and messageIds, because lookups match the three lists only by index.
		add("346671");
	}};
	
	// Text keys used by the expenses backend, index-aligned with messageIds
	public final static List<String> expensesKeys = new ArrayList<String>() {{
		// Index 0 of the expenses keys. Every entry in this list is used only when selectKeys
		// finds the stored backend equal to the expenses value it tests for.
		add("res_ct_settings_");
		add("res_security");
		add("res_app_msg_53");
		add("res_app_msg_31");
		add("res_app_msg_14");
		add("res_app_msg_42");
		add("res_app_msg_45");
		add("res_app_msg_35");
		add("res_app_msg_81");
		add("res_app_msg_82");
		add("res_app_msg_11");
		add("res_app_msg_13");
		add("res_app_msg_36");
		add("res_app_msg_26");
		add("res_app_msg_83");
		add("res_app_msg_43");
		add("res_app_msg_51");
		add("res_app_msg_16");
		add("res_app_msg_49");
		add("res_app_msg_18");
		add("res_plan_approve_1");
		add("res_native_app_309920");
		add("res_app_msg_35");
		add("res_save");
		add("res_enabled");
		add("res_disabled");
		add("res_demo");
		add("res_systemname");
		add("res_step");
		add("res_connect_to_system");
		add("res_app_msg_78");
		add("res_error");
		add("res_client_certificate");
		add("res_about");
		add("res_app_msg_84");
		add("res_app_msg_91");
		add("res_accounts");
		add("res_app_msg_58");
		add("res_app_msg_59");
		add("res_app_msg_21");
		add("res_app_msg_60");
		add("res_app_msg_61");
		add("res_app_msg_56");
		add("res_validating");
		add("res_app_msg_76");
		add("res_app_msg_77");
		add("res_verifying");
		add("res_cancel");
		add("res_set");
		add("res_app_msg_62");
		add("res_certificate_name");
		add("res_select_certificate");
		add("res_app_msg_63");
		add("res_account");
		add("res_accountname");
		add("res_enter_accountname");
		add("res_default");
		add("res_update_account");
		add("res_app_msg_64");
		add("res_delete_account");
		add("res_app_msg_65");
		add("res_add_account");
		add("res_app_msg_79");
		add("");
		add("res_app_msg_80");
		add("");
		add("res_enter_url");
		add("res_user_credentials");
		add("res_system_user");
		add("");
		add("res_windows_user");
		add("res_app_msg_66");
		add("res_selfReg_username");
		add("res_client");
		// Index 74, matched with the number 40951 at the same position in defaultKeys and with
		// R.string.password in messageIds.
		add("res_native_app_40951");
		add("res_display_password");
		add("res_app_msg_67");
		add("res_verify");
		add("res_delete");
		add("res_yes");
		add("res_no");
		add("res_ok");
		add("res_app_msg_25");
		add("res_app_msg_27");
		add("res_loading");
		add("res_app_msg_85");
		add("");
		add("");
		add("");
		add("");
		add("");
		add("");
		add("res_app_msg_68");
		add("res_select");
		add("res_camera_msg");
		add("res_app_msg_69");
		add("res_date_entry");
		add("note");
		add("res_comment");
		add("res_refresh_msg");
		add("res_app_msg_17");
		add("res_syncqueue");
		add("res_edit");
		add("res_important");
		add("res_worklist_accept");
		add("res_app_msg_70");
		add("res_app_msg_10");
		add("res_retry");
		add("res_continue");
		add("res_app_mgs_87");
		add("res_app_msg_46");
		add("res_app_msg_50");
		add("res_url_verified");
		add("res_exit_msg");
		add("res_certificate_info");
		add("res_url_verify");
		add("res_sercuritywarning");
		add("res_connect_msg");
		add("res_unencrypted_connection");
		add("res_issued_to");
		add("res_common_name");
		add("res_org_unit");
		add("res_issued_by");
		add("res_validity");
		add("res_expires_on");
		add("res_valid_from");
		add("res_attemps_remaining");
		add("res_app_msg_89");
		add("res_app_msg_90");
		add("res_valid_certificate_msg");
		add("res_mnu_band_organisation");
		add("res_discard");
		add("res_app_msg_92");
		add("");
		// Index 134, the first of the prefixed keys that mirror defaultKeys index for index up to
		// res_native_app_306332 at index 157.
		add("res_native_app_320799");
		add("res_native_app_19955");
		add("res_native_app_316584");
		add("res_native_app_310063");
		add("res_native_app_321826");
		add("res_native_app_321827");
		add("res_native_app_321828");
		add("res_native_app_321829");
		add("res_native_app_325282");
		add("res_native_app_40866");
		add("res_native_app_45169");
		add("res_native_app_44911");
		add("res_native_app_36984");
		add("res_native_app_58195");
		add("res_native_app_39025");
		add("res_native_app_328758");
		add("res_native_app_548875");
		add("res_native_app_328547");
		add("res_native_app_15035");
		add("res_native_app_328408");
		add("res_native_app_310009");
		add("res_native_app_15036");
		add("");
		add("res_native_app_306332");
		add("res_config_imported");
		add("res_import_settings");
		add("res_app_msg_20");
		add("");
		add("");
		add("");
		add("");
		add("");
		add("");
	}};
	
	/**
	 * Android resource ids from the generated R class, in the same order as both key lists.
	 * Arrays.asList gives a fixed-size list backed by the array, so entries cannot be added at
	 * runtime. Inserting or removing an entry here without the same change in both key lists
	 * shifts every later pairing by one.
	 */
	public final static List<Integer> messageIds = Arrays.asList(
			R.string.settings,
			R.string.security,
			R.string.passcode_lock,
			R.string.turn_passcode_on,
			R.string.turn_passcode_off,
			R.string.change_passcode,
			R.string.enter_new_passcode,
			R.string.reenter_new_passcode,
			R.string.enter_your_old_passcode,
			R.string.enter_password_instead,
			R.string.enter_passcode_to_unlock,
			R.string.enter_password_to_unlock,
			R.string.unlock_with_password,
			R.string.unlock_with_passcode,
			R.string.allow_untrusted_certificates,
			R.string.accept_website_certificate,
			R.string.accept_website_certificate_message,
			R.string.time_out_error,
			R.string.credentials_ok_message,
			R.string.credentials_not_ok_message,
			R.string.accept,
			R.string.done,
			R.string.refresh,
			R.string.save,
			R.string.enabled,
			R.string.disabled,
			R.string.demo,
			R.string.unit4_agresso,
			R.string.step,
			R.string.connect_to_u4_agresso,
			R.string.this_application_is_for_unit4_agresso_users,
			R.string.error,
			R.string.client_certificate,
			R.string.about,
			R.string.webservice,
			R.string.contact_us,
			R.string.accounts,
			R.string.default_error,
			R.string.xml_parsing_error,
			R.string.verification_failed_check_your_credentials,
			R.string.wrong_url_format,
			R.string.default_soap_error,
			R.string.authentication_failed_error,
			R.string.preparing_dialog,
			R.string.check_dialog,
			R.string.cancel_checking,
			R.string.verifying,
			R.string.cancel,
			R.string.set,
			R.string.no_certificate_selected,
			R.string.certificate_alias,
			R.string.select_certificate,
			R.string.do_not_use_certificate,
			R.string.account,
			R.string.account_name,
			R.string.enter_account_name,
			R.string.default_text,
			R.string.update_account,
			R.string.update_account_message,
			R.string.delete_account,
			R.string.delete_account_message,
			R.string.add_account,
			R.string.url_to_u4agr_web_services,
			R.string.url_to_u4coda_web_services,
			R.string.contact_your_u4agr_admin,
			R.string.contact_your_u4coda_admin,
			R.string.enter_url,
			R.string.user_credentials,
			R.string.agresso_user,
			R.string.coda_user,
			R.string.windows_user,
			R.string.domain_username,
			R.string.username,
			R.string.client,
			R.string.password,
			R.string.show_password,
			R.string.account_not_verified,
			R.string.verify,
			R.string.delete,
			R.string.yes,
			R.string.no,
			R.string.ok,
			R.string.pull_label_pull_to_refresh,
			R.string.pull_label_release_to_refresh,
			R.string.loading_data,
			R.string.last_refresh,
			R.string.pull_to_change_sorting,
			R.string.release_to_change_sorting,
			R.string.unit4_coda,
			R.string.connect_to_u4_coda,
			R.string.this_application_is_for_unit4_coda_users,
			R.string.company,
			R.string.changes_will_be_lost,
			R.string.select,
			R.string.no_camera_found,
			R.string.need_client_certificate,
			R.string.date_entry,
			R.string.description,
			R.string.comment,
			R.string.cannot_refresh_network,
			R.string.cannot_refresh_settings,
			R.string.sync_queue,
			R.string.edit,
			R.string.important,
			R.string.confirm,
			R.string.no_internet_connection,
			R.string.no_found_places,
			R.string.retry,
			R.string.continue_text,
			R.string.legal_notice,
			R.string.url_verification_fails,
			R.string.url_value_is_no_verified,
			R.string.url_value_is_verified,
			R.string.want_to_exit,
			R.string.certificate_info,
			R.string.please_enter_url_address_and_verify_connection,
			R.string.security_warning,
			R.string.you_are_about_to_connect_to_an_unencrypted_server,
			R.string.this_is_an_unencrypted_connection,
			R.string.issued_to,
			R.string.common_name,
			R.string.organizational_unit,
			R.string.issued_by,
			R.string.validity,
			R.string.expires_on,
			R.string.valid_from,
			R.string.attempts_remaining,
			R.string.too_many_incorrect_passcode_attempts,
			R.string.your_device_is_rooted,
			R.string.server_must_have_valid_certificate,
			R.string.organization,
			R.string.discard,
			R.string.your_changes_are_saved,
			R.string.coda_no_license_error,
			R.string.type_to_search,
			R.string.no_results,
			R.string.empty,
			R.string.tap_here_to_use,
			R.string.invalid_parameter_error,
			R.string.save_error,
			R.string.general_error,
			R.string.contact_your_system,
			R.string.permission_denied,
			R.string.name,
			R.string.on,
			R.string.off,
			R.string.online,
			R.string.offline,
			R.string.search,
			R.string.continue_ids,
			R.string.session,
			R.string.want_log_out,
			R.string.log_in,
			R.string.change_url,
			R.string.please_enter_credentials,
			R.string.log_out,
			R.string.about_category,
			R.string.privacy_policy,
			R.string.server_configuration_imported,
			R.string.url_import_settings_title,
			R.string.url_import_settings_body,
			R.string.true_string,
			R.string.false_string,
			R.string.enable_screen_capture,
			R.string.too_many_incorrect_password_attempts,
			R.string.passcode_is_too_weak,
			R.string.invalid_file_format
	);
	
	/**
	 * Builds a new DynamicTitles for each call from the key list of the backend currently stored
	 * in preferences, so a change of backend takes effect on the next lookup; index is a position
	 * in messageIds and the key lists, and args are passed through for formatting.
	 */
	public static String getString(Context context, int index, Object... args) {
		// selectKeys runs first on every call, so the backend preference is read for each lookup.
		// The chosen list and messageIds are handed to DynamicTitles as references, and its
		// getTitle decides the text returned.
		return (new DynamicTitles(selectKeys(context), messageIds)).getTitle(context, index, args);
	}
	
	/**
	 * Returns the static list itself, not a copy, so every call made under the same backend passes
	 * the same instance to DynamicTitles.
	 */
	private static List<String> selectKeys(Context context) {
		// May be null when nothing is stored; the next test handles that case.
		String backendType = AppPreferences.getBackend(context);
		
		// The null test must come first, because compareTo on a null backendType would throw. A
		// result of 0 means an exact, case-sensitive match, so a value that differs only in letter
		// case falls through to defaultKeys.
		if (backendType != null && backendType.compareTo("UNIT4EXPENSES") == 0) {
			return expensesKeys;
		}
		
		// Reached for a null backend and for every stored string other than the expenses value.
		return defaultKeys;
	}

}
