/*
 * Builds OpenSignalsViewModel for a ViewModelProvider. Any requested class that
 * OpenSignalsViewModel is assignable to works, including ViewModel itself, and every other class
 * gets IllegalArgumentException.
 */
package info.telvavo.opensignalsmobile.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class OpenSignalsViewModelFactory implements ViewModelProvider.Factory {

    public OpenSignalsViewModelFactory() {

    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (modelClass.isAssignableFrom(OpenSignalsViewModel.class)) {
            return (T) new OpenSignalsViewModel();
        }

        throw new IllegalArgumentException("Unknown ViewModel class");
    }

}
