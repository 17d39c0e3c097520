/*
 * Lets a page enable or disable the host's Next button.
 */
package com.fennevo.app.intro;

public interface FlowControlListener {
    void enableButtonControl();
    void disableButtonControl();
}
