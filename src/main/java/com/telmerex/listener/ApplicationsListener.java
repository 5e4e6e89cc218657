/*
 * Callback that receives the loaded list of wallet applications; it adds this to BaseListener.
 */
package com.telmerex.listener;

import com.elrevia.params.WalletApplication;
import com.elrevia.server.listeners.BaseListener;

import java.util.List;

public interface ApplicationsListener extends BaseListener {

    void onApplicationsLoaded(List<WalletApplication> applications);
}
