package com.miratia.music.player.dialog;

/**
 * Callback interface for results from dialogs
 * @param <T> the type of the object to be passed back to the caller
 */
public interface ResultCallback<T> {
    /**
     * On confirm callback
     */
    void onConfirm(T result);

    /**
     * On cancel callback
     */
    void onCancel();
}
