package com.solsavex.license;

// Возвращаемое значение функций, результат которых - строка

public class ActivatorString {

    public boolean result = false;                          // результат успешен?
    /**
     * Null unless set; check result before using it.
     */
    public String string;                                   // результат
    public ActivatorError last_error = ActivatorError.NoError;     // код последней ошибки
}
