/*
 * Callback that receives the fields for the UI to show.
 */
package sdk.core.app.service.ui;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

public interface UiUpdateListener {
    void update(UiFieldsForOs fields);
}
