package com.pelbefen.tasks.webservice;

import android.content.Context;

import unnamed.AccountAuthenticator;
import unnamed.TasksSettingsScreen;

/**
 * Builds a TasksWebservice from the stored account of the current session.
 */
public class WebserviceHelper {

	//placeholder value stored when there is no real access token
	private static final String PROPERTY_ACCESS_TOKEN = "AccessToken";

	/**
	 * Creates a new TasksWebservice and sets its credentials from the stored account.
	 * If context is null, there is no valid session or the account data is incomplete,
	 * null is returned.
	 * @param context context used to read the settings and the account
	 * @return instance of TasksWebservice, or null
	 */
	public static TasksWebservice initializeWebservice(Context context) {
		TasksWebservice ws = null;
		if (context != null){
			TasksSettingsScreen settings = new TasksSettingsScreen (context);

			if (settings.isSessionValid(TasksWebservice.USES_EXTRA_STEP)) {

				AccountAuthenticator accReader = new AccountAuthenticator(context, TasksWebservice.getAccountSelector());

				String accountName = settings.getCurrentAccount();

				String serviceUrl = accReader.getWebserviceUrl(accountName);
				String userName = accReader.getUsername(accountName);
				String netBiosDomain = accReader.getClient(accountName);
				String password = accReader.getPassword(accountName);
				String userType = accReader.getUserType(accountName);
                // A missing token and the placeholder token both become null. In the Coda branch
                // of setCredentials, null leads to Basic auth.
                String accessToken = accReader.getAccessToken(accountName) != null ?
                        (accReader.getAccessToken(accountName).equals(PROPERTY_ACCESS_TOKEN) ? null : accReader.getAccessToken(accountName)) : null;

				// All five account values must be present. If any one is missing, null is
				// returned, the same as for an invalid session.
				if ((serviceUrl != null) && (userName != null) &&
						(netBiosDomain != null) && (password != null) &&
						(userType != null)){
					ws = new TasksWebservice(context, serviceUrl, null);
					// Only "userTypeStandard" accounts pass the domain and token. Any other user
					// type uses the three-argument overload with an empty domain, so no access
					// token is sent.
					if (userType.compareTo("userTypeStandard") == 0)
						ws.setCredentials(userName, netBiosDomain, password, accessToken);
					else
						ws.setCredentials(userName, "", password);
				}	 
			}
		}
		return ws;
	}
}
