package com.meltevia.wenote.sync;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.w;

import com.meltevia.wenote.MutableEvent;

/** 同步视图模型 */
public class SyncViewModel extends ViewModel {
  private final w<Boolean> signInRequired;
  private final MutableEvent<String> statusMessage;
  private final MutableEvent<Boolean> syncing;
  private final MutableEvent<b.d.b.a.b.b.a.b.a.d_2> account;
  private final MutableEvent<Boolean> autoSyncEnabled;

  /**
   * A new instance is made for each signInAndSync call, so no values carry over from one
   * background sync to the next.
   */
  public SyncViewModel() {
    signInRequired = new w<>();
    statusMessage = new MutableEvent<>();
    syncing = new MutableEvent<>();
    account = new MutableEvent<>();
    autoSyncEnabled = new MutableEvent<>();
  }

  public w<Boolean> getSignInRequired() {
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

  public MutableEvent<b.d.b.a.b.b.a.b.a.d_2> getAccount() {
    return account;
  }
}
