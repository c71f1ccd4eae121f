package unnamed;

public interface PresenterView {
    void showData(Object data);

    void clearData();

    void setBusy(boolean busy);

    void showLoading();

    void hideLoading();

    void showEmpty();

    void showError(Object error);

    void showMessage(String msg);

    void showDialog(String message, SnackbarHelper.SnackbarStyle style);

    void refresh();

    void onDestroyView();

}
