/*
 * Builds and sends MIME mail through JavaMail, using Spring's MimeMessageHelper to assemble each
 * message. Spring calls afterPropertiesSet once the injected MailProperties is present. That call
 * turns the credentials, sender and session properties into fields that every later send reads.
 * send(mailObject, asynchronous) either calls send(mailObject) directly or wraps that call in a
 * Runnable and passes it to the TaskHandler. Each send opens a new Session, copies the
 * MailObject's addresses, subject, bodies, inline parts and attachments onto one MimeMessage, and
 * transmits it with Transport.send.
 */
package com.github.alsazo.mail;

import com.github.alsazo.task.TaskHandler;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailHandlerImpl implements MailHandler, InitializingBean {
    
    /**
     * Set only by afterPropertiesSet, where null becomes an empty string. An empty username means
     * sessions are created without an Authenticator.
     */
    private String username;
    private String password;
    /**
     * Sender used whenever a MailObject has no from address of its own.
     */
    private InternetAddress defaultFrom;
    /**
     * JavaMail session properties, passed unchanged to every Session.getInstance call.
     */
    private Properties properties;
    
    private TaskHandler taskHandler;
    private MailProperties mailProperties;
    
    public TaskHandler getTaskHandler() {
        return taskHandler;
    }

    public void setTaskHandler(TaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }

    public MailProperties getMailProperties() {
        return mailProperties;
    }

    public void setMailProperties(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Stops bean initialization early, because every field assigned below is derived from
        // mailProperties.
        if (mailProperties == null) {
            throw new Exception("mailProperties is required");
        }
        
        // Null settings become empty strings, so later isEmpty checks need no separate null test.
        String username = mailProperties.getUsername();
        username = username != null ? username : "";
        
        String password = mailProperties.getPassword();
        password = password != null ? password : "";
        
        String from = mailProperties.getFrom();
        from = from != null ? from : "";
        
        Properties properties = mailProperties.getProperties();
        properties = properties != null ? properties : new Properties();
        
        InternetAddress defaultFrom;
        if (!from.isEmpty()) {
            defaultFrom = new InternetAddress(from, from);
        } else {
            defaultFrom = new InternetAddress(username, username);
        }
        
        // The fields are assigned only after every step above has succeeded, so an exception from
        // the InternetAddress constructor leaves them unset.
        this.defaultFrom = defaultFrom;
        this.password = password;
        this.username = username;
        this.properties = properties;
    }
    
    @Override
    public void send(final MailObject mailObject, boolean asynchronous) throws Exception {
        // In asynchronous mode the whole send is handed to the TaskHandler, which decides when and
        // on which thread it runs.
        if (asynchronous) {
            taskHandler.execute(new Runnable() {
                @Override
                public void run() {
                    // Runnable.run cannot declare checked exceptions, so any failure from send is
                    // rethrown wrapped in a RuntimeException.
                    try {
                        send(mailObject);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            send(mailObject);
        }
    }
    
    @Override
    public void send(MailObject mailObject) throws Exception {
        // Depends on afterPropertiesSet having run first. A new Session is built for every
        // message.
        Session session;
        if (username.isEmpty()) {
            session = Session.getInstance(properties);
        } else {
            session = Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        }
        
        // A null encoding on the MailObject falls back to UTF-8, which is also MailObject's own
        // default.
        MimeMessage mimeMessage = new MimeMessage(session);
        String encoding = mailObject.getEncoding();
        encoding = encoding != null ? encoding : "UTF-8";
        
        // Multipart mode is switched on whenever the message needs more than one part: both plain
        // and HTML bodies, any inline array or any attachment array, even an empty one. For
        // example, a plain body only, with no inlines or attachments and multipart false, gives a
        // single-part message.
        MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, mailObject.isMultipart() || (mailObject.getPlainText() != null && mailObject.getHtmlText() != null) || mailObject.getInline() != null || mailObject.getAttachment() != null, encoding);
        
        // A per-message sender overrides the configured default.
        InternetAddress from = mailObject.getFrom(); 
        if (from == null) {
            from = defaultFrom;
        }
        mimeMessageHelper.setFrom(from);
        mimeMessageHelper.setTo(mailObject.getTo());
        
        // Cc and Bcc are set only when non-empty, while To is always passed straight from the
        // MailObject.
        InternetAddress[] cc = mailObject.getCc();
        if (cc != null && cc.length != 0) { 
            mimeMessageHelper.setCc(cc);
        }
        
        InternetAddress[] bcc = mailObject.getBcc();
        if (bcc != null && bcc.length != 0) {
            mimeMessageHelper.setBcc(bcc);
        }
        
        mimeMessageHelper.setSubject(mailObject.getSubject());
        
        // When both bodies are present they become alternatives, with the plain text first and the
        // HTML preferred; the multipart check above makes this form allowed. HTML alone is marked
        // as HTML; otherwise the plain text goes out as text/plain.
        String plainText = mailObject.getPlainText();
        String htmlText = mailObject.getHtmlText();
        if (plainText != null && htmlText != null) {
            mimeMessageHelper.setText(plainText, htmlText);
        } else if (htmlText != null) {
            mimeMessageHelper.setText(htmlText, true);
        } else {
            mimeMessageHelper.setText(plainText);
        }
        
        // Each inline part is registered under its content id, which the HTML body references as
        // cid:<id>. Its bytes are wrapped in a ByteArrayResource.
        MailObject.Inline[] inlines = mailObject.getInline();
        if (inlines != null) {
            for (MailObject.Inline inline : inlines) {
                mimeMessageHelper.addInline(inline.getContentId(), new ByteArrayResource(inline.getContentData()), inline.getContentType());
            }
        }
        
        // Attachments are added from their raw byte arrays, not through Attachment's own
        // DataSource methods.
        MailObject.Attachment[] attachments = mailObject.getAttachment();
        if (attachments != null) {
            for (MailObject.Attachment attachment : attachments) {
                mimeMessageHelper.addAttachment(attachment.getName(), new ByteArrayResource(attachment.getData()), attachment.getContentType());
            }
        }
        
        // Transmission uses the session's properties and, when a username is set, the
        // Authenticator above.
        Transport.send(mimeMessage);
    }

}
