/*
 * One SMIL par entry: the text fragment id to highlight, plus the audio clip's href and its start
 * and end in milliseconds.
 */
package com.obsazo.dsh_64.reader.model;

public class SmilNode {

    private String hrefText;
    private String hrefAudio;
    private int msBegin;
    private int msEnd;

    public SmilNode(String hrefText, String hrefAudio, int msBegin, int msEnd) {
        // Keeps only what follows the first '#', so "page1.xhtml#w3" becomes "w3"; with no '#',
        // indexOf gives -1 and the whole string is kept.
        this.hrefText = hrefText.substring(hrefText.indexOf("#") + 1);
        this.hrefAudio = hrefAudio;
        this.msBegin = msBegin;
        this.msEnd = msEnd;
    }

    public String getTextId() {
        return hrefText;
    }

    public String getAudioHref() {
        return hrefAudio;
    }

    public int getMsBegin() {
        return msBegin;
    }

    public int getMsEnd() { return msEnd; }

    public int getMsSpan() { return msEnd - msBegin; }

}
