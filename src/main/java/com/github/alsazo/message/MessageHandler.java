/*
 * Looks up localized messages by code, fills in the given params, optionally adds a prefix, and
 * returns plain strings or CodeMessage objects.
 */
package com.github.alsazo.message;

import com.github.alsazo.object.CodeMessage;

import java.util.Locale;

public interface MessageHandler {
    
    /**
     * Keys derived from the interface name, for example
     * com.github.alsazo.message.MessageHandler_LOCALE.
     */
    public static final String LOCALE   = MessageHandler.class.getName() + "_LOCALE";
    public static final String LANGUAGE = MessageHandler.class.getName() + "_LANGUAGE";
    
    public Locale getLocale();
    
    public String getMessage(String code, boolean prefix, String... params);
    
    public String getMessage(String code, String... params);
    
    public CodeMessage getCodeMessage(String code, boolean prefix, String... params);
    
    public CodeMessage getCodeMessage(String code, String... params);
    
}
