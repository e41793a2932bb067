package com.lorvitec.cpit.util.mail;

import com.lorvitec.cpit.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Composes a mail and sends it over SMTP. No method throws: a failure to send is logged.
 * Get a configured instance from {@link MailServiceFactory#getMailService()}.
 */
public class MailService {

    /** The sender used when none is set. */
    public static final String DEFAULT_SENDER = "scheduler@localhost";

    private Logger logger = Logger.getLogger(MailService.class);
    private String smtpHost = "localhost";
    private String smtpPort = "25";
    private String from = DEFAULT_SENDER;
    private final List<String> to = new ArrayList<String>();
    private String subject = "";
    private String content = "";
    private String contentType = "text/plain";
    private final Map<String, String> files = new LinkedHashMap<String, String>();

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = smtpHost;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Adds a recipient; may be called once per address.
     */
    public void addTo(String address) {
        to.add(address);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @param content the body
     * @param mimeType its MIME type, e.g. "text/html"
     */
    public void setContent(String content, String mimeType) {
        this.content = content;
        this.contentType = mimeType;
    }

    /**
     * Adds an attachment: when value is the path of an existing file, that file is attached;
     * otherwise value is attached as a text named name.
     */
    public void addFile(String name, String value) {
        files.put(name, value);
    }

    /**
     * Sends the mail; a failure is logged.
     * @return true if the mail was sent
     */
    public boolean sendMessage() {
        try {
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", smtpHost);
            props.setProperty("mail.smtp.port", smtpPort);
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            for (String address : to) {
                msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            }
            msg.setSubject(subject, "UTF-8");
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(content, contentType + "; charset=UTF-8");
            multipart.addBodyPart(body);
            for (Map.Entry<String, String> file : files.entrySet()) {
                MimeBodyPart part = new MimeBodyPart();
                String value = file.getValue() == null ? "" : file.getValue();
                if (new File(value).isFile()) {
                    part.attachFile(value);
                } else {
                    part.setText(value, "UTF-8");
                    part.setFileName(file.getKey());
                }
                multipart.addBodyPart(part);
            }
            msg.setContent(multipart);
            Transport.send(msg);
            logger.info("Mail \"" + subject + "\" sent to " + to);
            return true;
        } catch (Exception e) {
            logger.error(e, "Error sending mail \"" + subject + "\" to " + to);
            return false;
        }
    }
}
