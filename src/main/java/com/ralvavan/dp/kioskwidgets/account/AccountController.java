package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.tasks.TasksManagerProxy.SearchTaskRequestListener;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DialogUtils.SimpleQuestionListener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives linking, unlinking and account creation through the kiosk kit controller and forwards
 * results to registered listeners. The touch lock set when an operation starts is released when
 * its callback arrives.
 */
public class AccountController extends KioskController implements KioskKitConnectionListener, AccountActionListener {

    /**
     * A copy-on-write list lets listeners be added or removed while a notification loop is
     * running.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener;

    protected boolean _checkMailFormat;
    protected String _email;
    protected String _password;

    /**
     * A tool class that allows management of account and connexion.
     *
     * @param context -
     *            The main Activity's Context.
     */
    public AccountController(Context context) {
        super(context);
        _accountLayoutlistener = new CopyOnWriteArrayList<AccountControllerListener>();

    }

    /**
     * Registers the account listener and the dialog listener, and starts listening to the kiosk kit connection events.
     * @param accountLayoutlistener the listener notified of link and unlink results
     * @param dialogListener the listener used to display dialogs
     */
    public void initialize(AccountControllerListener accountLayoutlistener, KioskDialogListener dialogListener){

        // A second initialize call adds no duplicate account listener because of the contains
        // check, but the connection listener is registered again.
        addAccountControllerListener(accountLayoutlistener);
        setKioskDialogListener(dialogListener);
        _kkController.addKioskKitConnectionListener(this);
    }

    public void addAccountControllerListener(AccountControllerListener accountLayoutlistener){
        // The action-listener link is set even when the listener is already registered. A null
        // listener can still be added to the list; the perform methods skip it.
        if (accountLayoutlistener != null)
        {
            accountLayoutlistener.addAccountActionListener(this);
        }
        if (!_accountLayoutlistener.contains(accountLayoutlistener))
            _accountLayoutlistener.add(accountLayoutlistener);
    }

    public void removeAccountControllerListener(AccountControllerListener accountLayoutlistener){
        // Clears the action-listener link by setting it to null.
        if (accountLayoutlistener != null)
            accountLayoutlistener.addAccountActionListener(null);
        _accountLayoutlistener.remove(accountLayoutlistener);

    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
    }

    /**
     * Starts listening to the kiosk kit connection events.
     */
    @Override
    public void onResume() {
        // Paired with onPause so connection events are only handled while the screen is resumed.
        _kkController.addKioskKitConnectionListener(this);

    }

    /**
     * Stops listening to the kiosk kit connection events.
     */
    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    //LINK
    /**
     * This method will prompt the link process. The check mail format will be not be done.
     * @param email - the account email
     * @param password - the account password
     */
    public void linkDeviceWithUser(String email, String password){
        linkDeviceWithUser(email, password, false);
    }

    /**
     * This method will prompt the link process.
     * @param email - the account email
     * @param password - the account password
     * @param checkMail - if the check mail is done (check the inscription mail format)
     */
    public void linkDeviceWithUser(String email, String password, boolean checkMail){
        // The lock is released in onAccountLinked, which ends this flow whether it succeeds or
        // fails.
        TouchLocker.getInstance().lock();
        _email = email;
        _password = password;
        // The values are kept so that later callbacks such as onAccountFounded and
        // onAccountCreated can reuse them.
        _checkMailFormat = checkMail;

        _kkController.linkDeviceWithUser(_email , _password);
    }

    /**
     * This method looks up the account: if it exists the device is linked to it, otherwise its creation is proposed.
     * @param email - the account email
     * @param password - the account password
     * @param checkMail - if the check mail is done (check the inscription mail format)
     */
    public void linkOrCreateAccount(String email, String password, boolean checkMail){
        TouchLocker.getInstance().lock();
        _email = email;
        _password = password;
        _checkMailFormat = checkMail;

        // The result arrives in onAccountFounded, which either links or offers account creation
        // while the lock stays held.
        _kkController.lookUpUserAccount(_email);
    }

    //UNLINK
    /**
     * This method will prompt the question to unlink this device from the server. Use this method to just prompt a question asking if you really want to unlink this device.
     * If you want to directly unlink your device, please use the unlinkDeviceWithUser method.
     * If the user confirm, the controller will call for unlinking
     */
    public void promptUnlink(){
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.account), _context.getResources().getString(R.string.do_you_want_to_unlink_this_device_from_this_account__), new SimpleQuestionListener() {

            @Override
            public void dialogResponse(boolean result, Object data) {
                // Declining or cancelling unlocks at once and reports UserCancelNoError as an
                // unlink result, so listeners always get an answer.
                if (result)
                {
                    unlinkDeviceWithUser();
                }
                else
                {
                    TouchLocker.getInstance().unlock();
                    performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError));
                }
            }

            @Override
            public void dialogCancelled(Object data) {
                TouchLocker.getInstance().unlock();
                performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError));

            }

        });
    }

    /**
     * This method will directly unlink your device. If you want to prompt a question asking the user if he really want to unlink your device, please use the promptUnlink method.
     * The cancelAllTasks method will be called, this will stop the current downloading or refreshing.Be watchful that if you have some transient downloaded data, they'll become lost.
     */
    public void unlinkDeviceWithUser(){
        TouchLocker.getInstance().lock();
        // Pending tasks are cancelled before the unlink request, so downloads stop before the
        // account is detached.
        cancelAllTasks();
        _kkController.unlinkDeviceWithUser();
    }

    //CREATE
    /**
     * This method will create an account without asking for confirmation.
     * @param email - the account email
     * @param password - the account password
     * @param checkMail - if the check mail is done (check the inscription mail format)
     */
    public void createAccountWithNoPreviousDialog(String email, String password, boolean checkMail){
        // Unlike the link methods, this does not take the touch lock, but onAccountCreated still
        // unlocks on failure.
        _email = email;
        _password = password;
        _checkMailFormat = checkMail;

        _kkController.createUserAccount(_email, _password, _checkMailFormat);
    }

    /**
     * Used from onAccountFounded and relies on the stored email and password from
     * linkOrCreateAccount.
     */
    private void createAccount() {
        createAccount(_email, _password);
    }

    /**
     * This method will create an account with a dialog
     * @param email - the account email
     * @param password - the account password
     */
    public void createAccount(final String email, final String password) {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.new_account), _context.getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__), new SimpleQuestionListener() {

            @Override
            public void dialogResponse(boolean result, Object data) {
                if (result)
                {
                    // Kept for onAccountCreated, which links the new account with them.
                    _email = email;
                    _password = password;
                    _kkController.createUserAccount(_email, _password, _checkMailFormat);
                }
                else
                {
                    TouchLocker.getInstance().unlock();
                    // A refusal is reported as a link result with no name, ending the
                    // link-or-create flow.
                    performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError));
                }
            }

            @Override
            public void dialogCancelled(Object data) {
                TouchLocker.getInstance().unlock();
                performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.UserCancelNoError));

            }
        });
    }

    //PERSISTENCE
    /**
     * Allow to set to the kkController that user data is persistent.
     * @param isPersistent, if true, data will be saved
     */
    public void setUserDataPersistent(boolean isPersistent){
        _kkController.setIsUserDataPersistent(isPersistent);
    }


    @Override
    public void onAccountLinked(KioskKitController sender, String name, ConnectionError error) {
        // The name is forwarded only on success; on any error listeners receive null.
        if (error.getType() == ConnectionErrorType.NoError){
            performAccountLinked(name, error);
        }
        else
        {
            performAccountLinked(null, error);
        }

        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountUnlinked(KioskKitController sender, ConnectionError error) {
        if (error.getType() == ConnectionErrorType.NoError){
            // The stored credentials are cleared only after a successful unlink and after the
            // listeners are notified.
            performAccountUnlinked(error);
            _password = null;
            _email = null;
            _checkMailFormat = false;

        }
        else
        {
            performAccountUnlinked(error);
        }

        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController sender, ConnectionError error) {

    }

    @Override
    public void onAccountCreated(KioskKitController sender, ConnectionError error) {
        if (error.getType() == ConnectionErrorType.NoError) {
            // A new account is linked at once with the same credentials; the lock stays held until
            // onAccountLinked.
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            TouchLocker.getInstance().unlock();
            performAccountLinked(null, error);
        }
    }

    @Override
    public void onAccountFounded(KioskKitController sender, boolean founded) {
        // Both branches keep the lock held: linking ends in onAccountLinked, and creation ends in
        // a dialog answer or a callback.
        if (founded) {
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            createAccount();
        }
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController sender,
            ConnectionError error) {
    }

    @Override
    public void onInformationsGot(KioskKitController sender, ConnectionError error, Map<String, String> informations) {

    }


    /**
     * This method allow to get the login of the linked account
     * @return the account name
     */
    public String getAccountName(){
        return _kkController.getLinkedLogin();
    }

    /**
     * This method allow to get all the metadatas linked to an account
     * @return the account metadatas
     */
    public String getAccountMetadatas(){
        return _kkController.getAccountMetadatas();
    }

    //================================================================================
    //============================ Interface implementation ==========================
    //================================================================================

    @Override
    public void onLinkAccount(String email, String password, boolean checkFormat) {
        linkDeviceWithUser(email, password, checkFormat);
    }

    @Override
    public void onUnlinkAccount() {
        promptUnlink();

    }

    //================================================================================
    //============================ Protected methods =================================
    //================================================================================

    protected void performAccountLinked(String name, ConnectionError error){
        for (AccountControllerListener accountLayoutlistener : _accountLayoutlistener) {
            if (accountLayoutlistener != null){
                accountLayoutlistener.onAccountLinked(name, error);
            }
        }
    }

    protected void performAccountUnlinked(ConnectionError error){
        for (AccountControllerListener accountLayoutlistener : _accountLayoutlistener) {
            if (accountLayoutlistener != null){
                accountLayoutlistener.onAccountUnlinked(error);
            }
        }
    }

    protected void showInfoDialog(int icon, String title, String message, SimpleQuestionListener listener) {
        DialogUtils.showSimpleQuestionDial(_context, icon, title, message, _context.getString(R.string.yes),
                _context.getString(R.string.no), listener);
    }

    public boolean isAccountLinked(){
        return _kkController.isLinked();
    }

    public boolean isTester(){
        return _kkController.isTester();
    }

    /**
     * Each task is looked up again by id and cancelled with false; a lookup returning null is
     * skipped.
     */
    private void cancelAllTasks(){
        final TasksManagerProxy tasksManagerProxy = TasksManagerProxy.getInstance(_context);
        Iterator iterator = tasksManagerProxy.getTasks();

        while (iterator.hasNext()) {
            Task<?, ?, ?> downloadTask = (Task<?, ?, ?>) iterator.next();
            tasksManagerProxy.find(downloadTask.getId(), new SearchTaskRequestListener() {

                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> downloadTask) {

                    if(downloadTask != null) {
                        downloadTask.cancel(false);
                    }
                }
            });
        }
    }
}
