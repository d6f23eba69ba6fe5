/*
 * JSON email payload written by Gson. The four-argument constructor fills the fields and stamps
 * them with an MD5 hash of a salt followed by from, to, subject and content joined together.
 */
package com.meltevia.wenote.c;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EmailMessage {

    @Expose
    @SerializedName("from")
    private String from;

    @Expose
    @SerializedName("to")
    private String to;

    @Expose
    @SerializedName("subject")
    private String subject;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("hash")
    private String hash;

    // Used by GSON
    public EmailMessage() {
    }

    private String computeHash(String str) {
        String hashSalt = "<HASH_SALT>";
        return EmailUtils.md5(hashSalt + str);
    }

    public EmailMessage(String from, String to, String subject, String content) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.content = content;

        // A null field is joined as the text "null", so the hash is still computed when, for
        // example, from is null.
        this.hash = computeHash(this.from + this.to + this.subject + this.content);
    }
}
