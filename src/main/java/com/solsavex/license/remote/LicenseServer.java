package com.solsavex.license.remote;

import com.solsavex.license.remote.sentinel.LicenseSyncRequester;
import com.solsavex.license.remote.sentinel.LicenseV2C;
import com.solsavex.license.remote.sentinel.LoginSession;
import com.solsavex.license.remote.sentinel.LoginSyncConnector;

/**
 * Этот класс позволяет онлайн-активировать лицензию на веб-сервере.
 */
public class LicenseServer {

    private String licenseServerUrl;

    /**
     * Создаёт клиент веб-сервера лицензий.
     * @param licenseServerUrl адрес веб-сервера лицензий.
     */
    public LicenseServer(String licenseServerUrl) {
        this.licenseServerUrl = licenseServerUrl;
    }

    /**
     * Получает код активации лицензии.
     * @param productKey ключ продукта.
     * @param c2v всё содержимое файла c2v, сгенерированное в результате
     *            создания кода лицензии на компьютере пользователя.
     * @return код активации.
     */
    public String getActivateCode(String productKey, String c2v) {
        // Any failure, checked or not, leaves as a RuntimeException that wraps the cause, so
        // callers need no throws clause.
        try {
            /* First, communication must be established between the client system and the EMS Server
               This connection is called the Identity Acknowledgement.
            */
            LoginSyncConnector loginSyncConnector = new LoginSyncConnector(
                    licenseServerUrl,
                    productKey
            );
            // Blocks until the login finishes; throws IOException on an HTTP error or an HTML
            // reply.
            loginSyncConnector.customerLogin();
            String loginResultXml = loginSyncConnector.getXml();

            // The sessionId from this reply becomes the cookie of the license request below; it is
            // null if the reply has no sessionId element.
            LoginSession loginSession = new LoginSession(loginResultXml);

            /* Lastly, an XML that contains the details of the license and the hardware key’s
               unique ID will be requested.
             */
            LicenseSyncRequester licenseSyncRequester = new LicenseSyncRequester(
                    licenseServerUrl,
                    loginSession.getSessionId(),
                    productKey,
                    c2v
            );
            licenseSyncRequester.requestLicense();
            String licenseResultXml = licenseSyncRequester.getXml();
            LicenseV2C licenseV2C = new LicenseV2C(licenseResultXml);
            // Null when the reply has no activationString element.
            return licenseV2C.getActivationString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
