/*
 * Holds the stored Password as repository LiveData, fetched once per ViewModel, next to a locked
 * flag that this class creates empty and never sets, so callers post and observe it.
 */
package com.meltevia.wenote.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.meltevia.wenote.repository.PasswordRepository;

public class PasswordViewModel extends ViewModel {
    private final LiveData<Password> password = PasswordRepository.INSTANCE.getPassword();
    private final MutableLiveData<Boolean> locked = new MutableLiveData<>();

    public MutableLiveData<Boolean> getLocked() {
        return locked;
    }

    public LiveData<Password> getPassword() {
        return password;
    }
}
