package com.solsavex.license;

// Коды ошибок

public enum ActivatorError {
    /**
     * Keep this order: moving or inserting a value shifts the ordinal() of every code after it.
     */
    NoError,                        // нет ошибки
    NotInitialized,                 // объект не инициализирован
    CanNotReadDeviceCode,           // ошибка при генерировании кода устройства
    NotReadyToActivate,             // устройство не готово к активации
    IncorrectCode,                  // неправильный код активации
    SystemError,                    // системная ошибка
    CanNotUpdateActivateCode,       // не удалось обновить код активации
    LicenseAlreadyActivated,        // лицензия уже активирована
    LicenseExpired,                 // срок действия лицензии истек
    UnknownLicenseError,            // неизвестная ошибка при проверке лицензии
};
