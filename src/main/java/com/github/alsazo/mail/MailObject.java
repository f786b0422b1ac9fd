/*
 * Mutable holder for one outgoing mail message, which the mail sender reads field by field when it
 * builds the MIME message. Setters store the references exactly as given, so arrays passed in stay
 * shared with the caller. Inline carries a body part that HTML refers to by content id. Attachment
 * carries a named file and also exposes its bytes through the DataSource interface.
 */
package com.github.alsazo.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.internet.InternetAddress;

public class MailObject {
    
    private InternetAddress from;
    /**
     * Recipient arrays. The sender always uses the to array, but skips cc and bcc when they are
     * null or empty.
     */
    private InternetAddress[] to;
    private InternetAddress[] cc;
    private InternetAddress[] bcc;
    private String subject;
    /**
     * Either body may be null. When both are set, the sender sends them as alternatives of one
     * message.
     */
    private String plainText;
    private String htmlText;
    /**
     * A non-null inline or attachment array, even an empty one, makes the message multipart when
     * it is sent.
     */
    private Inline[] inline;
    private Attachment[] attachment;
    
    /**
     * Forces multipart mode even for a single plain body. The sender also switches to multipart on
     * its own when the bodies, inlines or attachments require it.
     */
    private boolean multipart = false;
    /**
     * Charset name for the message. Setting null makes the sender fall back to UTF-8.
     */
    private String encoding = "UTF-8";
    
    /* Setter */
    
    public void setFrom(final InternetAddress from) {
        this.from = from;
    }

    public void setTo(final InternetAddress[] to) {
        this.to = to;
    }

    public void setCc(final InternetAddress[] cc) {
        this.cc = cc;
    }

    public void setBcc(final InternetAddress[] bcc) {
        this.bcc = bcc;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public void setPlainText(final String plainText) {
        this.plainText = plainText;
    }

    public void setHtmlText(final String htmlText) {
        this.htmlText = htmlText;
    }

    public void setInline(final Inline[] inline) {
        this.inline = inline;
    }

    public void setAttachment(final Attachment[] attachment) {
        this.attachment = attachment;
    }

    public void setMultipart(final boolean multipart) {
        this.multipart = multipart;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /* Getter */
    
    public InternetAddress getFrom() {
        return from;
    }

    public InternetAddress[] getTo() {
        return to;
    }

    public InternetAddress[] getCc() {
        return cc;
    }

    public InternetAddress[] getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public Inline[] getInline() {
        return inline;
    }

    public Attachment[] getAttachment() {
        return attachment;
    }

    public boolean isMultipart() {
        return multipart;
    }

    public String getEncoding() {
        return encoding;
    }
    
    /* Model */
    
    public static class Inline {
        
        /**
         * Content id that an HTML body references as cid:<id> to show this part in place.
         */
        private String contentId;
        /**
         * Raw bytes of the inline part, which the sender wraps in a ByteArrayResource.
         */
        private byte[] contentData;
        private String contentType;
        
        public Inline() {}
        
        public Inline(String contentId, byte[] contentData, String contentType) {
            this.contentId = contentId;
            this.contentData = contentData;
            this.contentType = contentType;
        }
        
        /* Setter */
        
        public void setContentId(final String contentId) {
            this.contentId = contentId;
        }

        public void setContentData(final byte[] contentData) {
            this.contentData = contentData;
        }

        public void setContentType(final String contentType) {
            this.contentType = contentType;
        }
        
        /* Getter */

        public String getContentId() {
            return contentId;
        }

        public byte[] getContentData() {
            return contentData;
        }

        public String getContentType() {
            return contentType;
        }
        
    }
    
    /**
     * Named file attachment. Implementing DataSource lets it serve JavaMail activation APIs
     * directly, although the sender reads getData instead.
     */
    public static class Attachment implements DataSource {
        
        private String name;
        private byte[] data;
        private String contentType;
        
        public Attachment() {}
        
        public Attachment(String name, byte[] data, String contentType) {
            this.name = name;
            this.data = data;
            this.contentType = contentType;
        }
        
        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a fresh stream over the same array, so the content can be read more
            // than once. Null data yields null.
            return data != null ? new ByteArrayInputStream(data) : null;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // Returns null, so this attachment offers no way to write its content.
            return null;
        }
        
        /* Setter */
        
        public void setName(final String name) {
            this.name = name;
        }

        public void setData(final byte[] data) {
            this.data = data;
        }

        public void setContentType(final String contentType) {
            this.contentType = contentType;
        }
        
        /* Getter */

        @Override
        public String getName() {
            return name;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String getContentType() {
            return contentType;
        }

    }
    
}
