package com.solsavex.license;

// Возвращаемое значение функций

public class ActivatorBool {

    /**
     * Defaults are false and NoError, and they stay that way unless something overwrites them.
     */
    public boolean result = false;          // результат успешен?
    public ActivatorError last_error = ActivatorError.NoError;     // код последней ошибки
}
