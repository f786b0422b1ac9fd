/*
 * Contract for sending a MailObject, either right away or handed off asynchronously.
 */
package com.github.alsazo.mail;

public interface MailHandler {
    
    public void send(MailObject mailObject) throws Exception;
    
    public void send(MailObject mailObject, boolean asynchronous) throws Exception;
    
}
