/*
 * Gives each manager subclass its own core request manager, created once when the instance is
 * constructed.
 */
package com.fennelin.lima.managers;

import com.valrotor.core.BaseCoreRequestManager;
import com.valrotor.core.CoreRequestManager;

abstract class CoreRequestHolder {
    final BaseCoreRequestManager requestManager;

    CoreRequestHolder() {
        requestManager = new CoreRequestManager();
    }
}
