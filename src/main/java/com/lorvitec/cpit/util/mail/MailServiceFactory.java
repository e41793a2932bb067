package com.lorvitec.cpit.util.mail;

import com.lorvitec.cpit.Settings;
import com.lorvitec.cpit.util.text.StringTools;

/**
 * Creates MailService instances configured from the Settings: mail.smtp.host, mail.smtp.port and
 * email.sender.
 */
public class MailServiceFactory {

    /**
     * @return a new MailService, configured from the Settings
     */
    public static MailService getMailService() {
        Settings st = Settings.getInstance();
        MailService ms = new MailService();
        String host = st.getProperty("mail.smtp.host");
        String port = st.getProperty("mail.smtp.port");
        String sender = st.getProperty("email.sender");
        if (StringTools.notEmpty(host)) {
            ms.setSmtpHost(host);
        }
        if (StringTools.notEmpty(port)) {
            ms.setSmtpPort(port);
        }
        if (StringTools.notEmpty(sender)) {
            ms.setFrom(sender);
        }
        return ms;
    }
}
