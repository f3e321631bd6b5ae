/*
 * Maps keyboard names sent by the server to Android InputType flag combinations, so a field's
 * keyboard can be picked from a server string.
 */
package com.renmelia.driver.utils;

import android.text.InputType;

public enum Keyboard {

    PHONE("phone", InputType.TYPE_CLASS_PHONE),
    NUMBER("numeric", InputType.TYPE_CLASS_NUMBER),
    EMAIL("email",
                    InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    TEXT("text", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS),
    TEXT_UPPERCASE("text_uppercase", InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
    PASSWORD("password",
                    InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD),
    CAPITAL_WORDS("text_capitalise",
                    InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    /**
     * NULL reuses TEXT's code; TEXT is constructed earlier in declaration order, so its code is
     * already set here.
     */
    NULL("null", TEXT.getTypeCode());

    private String serverName;
    private int typeCode;

    Keyboard(String serverName, int typeCode) {
        this.serverName = serverName;
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }

    /**
     * Returns the code of the first constant whose serverName equals the argument, compared
     * case-sensitively; any unknown name, including null, falls back to TEXT's code.
     */
    public static int fromServerName(String serverName) {
        for (Keyboard value : values()) {
            if (value.serverName.equals(serverName)) {
                return value.typeCode;
            }
        }

        return TEXT.typeCode;
    }

}
