/*
 * Holds the observable state of one Drive sync flow: whether sign-in is required, status text,
 * syncing progress, the auto-sync setting, and a recoverable auth exception. The constructor
 * creates each holder once, and the getters hand out those same instances. The sync code and any
 * observer therefore share them for the view model's lifetime.
 */
package com.meltevia.wenote.sync;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.meltevia.wenote.MutableEvent;

/** 同步视图模型 */
public class SyncViewModel extends ViewModel {
  /**
   * This is the only holder that is a plain MutableLiveData; the other four are MutableEvent.
   */
  private final MutableLiveData<Boolean> signInRequired;
  private final MutableEvent<String> statusMessage;
  private final MutableEvent<Boolean> syncing;
  private final MutableEvent<UserRecoverableAuthIOException> account;
  private final MutableEvent<Boolean> autoSyncEnabled;

  public SyncViewModel() {
    signInRequired = new MutableLiveData<>();
    statusMessage = new MutableEvent<>();
    syncing = new MutableEvent<>();
    account = new MutableEvent<>();
    autoSyncEnabled = new MutableEvent<>();
  }

  public MutableLiveData<Boolean> getSignInRequired() {
    return signInRequired;
  }

  public MutableEvent<String> getStatusMessage() {
    return statusMessage;
  }

  public MutableEvent<Boolean> getSyncing() {
    return syncing;
  }

  public MutableEvent<Boolean> getAutoSyncEnabled() {
    return autoSyncEnabled;
  }

  public MutableEvent<UserRecoverableAuthIOException> getAccount() {
    return account;
  }
}
