package cn.valrizo.mobile.digitevidence.utils;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 邮件工具类: sends a mail with files attached over SMTP. Call it from a worker thread.
 * The mail server is the app's own, smtp.evidence.example on port 25; the JavaMail settings
 * mail.smtp.host and mail.smtp.port, when set as system properties, take its place.
 */
public final class EmailUtil {

    private static final String SMTP_HOST = "smtp.evidence.example";

    private static final String SMTP_PORT = "25";

    private static final String FROM = "noreply@evidence.example";

    private EmailUtil() {
    }

    /**
     * 发送带附件的邮件
     *
     * @param subject     主题
     * @param body        正文
     * @param to          收件人
     * @param attachments 附件的文件路径
     * @throws Exception when the mail is not sent (server unreachable, recipient refused, attachment missing)
     */
    public static void autoSendFileMail(String subject, String body, String to, String[] attachments) throws Exception {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", SMTP_HOST));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", SMTP_PORT));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(FROM));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        message.setSubject(subject, "UTF-8");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8");
        multipart.addBodyPart(text);
        for (String path : attachments) {
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new FileDataSource(path)));
            file.setFileName(MimeUtility.encodeText(new File(path).getName(), "UTF-8", "B"));
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        Transport.send(message);
    }
}
