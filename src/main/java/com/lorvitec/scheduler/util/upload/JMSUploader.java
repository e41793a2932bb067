package com.lorvitec.scheduler.util.upload;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Sends each file to the queue named by remote.folder on the ActiveMQ broker at host:port: the
 * file's data as a BytesMessage when jms.send.data is true, otherwise its path as a TextMessage.
 * Either message carries the file name in the string property {@value #FILE_NAME}.
 */
public class JMSUploader extends UploadManager {

    public static final String FILE_NAME = "fileName";

    public static final String DEFAULT_PORT = "61616";

    public JMSUploader() {
    }

    @Override
    public void upload(HashMap<String, File> fileList) throws Exception {
        // remote.folder is normalised with a trailing slash, which is not part of the queue name.
        String queueName = remoteFolder.substring(0, remoteFolder.length() - 1);
        boolean sendData = TRUE.equals(props.getProperty(SEND_LOCATION));
        String url = "tcp://" + host + ":" + (port != null ? port : DEFAULT_PORT);

        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(url);
        Connection connection = factory.createConnection(username, password);
        try {
            logger.info("Connected to JMS broker " + url);
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue(queueName));
            for (String name : fileList.keySet()) {
                File file = fileList.get(name);
                if (file == null) {
                    continue;
                }
                Message message;
                if (sendData) {
                    BytesMessage bytes = session.createBytesMessage();
                    bytes.writeBytes(Files.readAllBytes(file.toPath()));
                    message = bytes;
                } else {
                    message = session.createTextMessage(file.getAbsolutePath());
                }
                message.setStringProperty(FILE_NAME, name);
                logger.info("Sending file " + file.getName() + " to queue " + queueName);
                producer.send(message);
            }
        } finally {
            connection.close();
        }
    }
}
