/*
 * Plays EPUB media-overlay audio in step with word highlighting. A play call parses one or two
 * SMIL documents into SmilNode lists. playTopSmilNode then takes the head node, reopens and seeks
 * the audio only when the audio href changes, and tells the listener which text id to highlight.
 * It also starts a thread that sleeps until the clip ends and then calls playTopSmilNode again.
 * Node lists, the current node, player, thread and cancel flag are shared with those threads and
 * guarded by this object's monitor. When the first list empties in double-page mode the second
 * list takes over; when nothing remains, audio is released and the listener is notified, then
 * dropped.
 */
package com.obsazo.dsh_64.reader.utilities;

import android.media.MediaPlayer;

import com.obsazo.dsh_64.reader.model.Ebook;
import com.obsazo.dsh_64.reader.model.EbookItem;
import com.obsazo.dsh_64.reader.model.SmilNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaOverlayPlayer {

    /**
     * Weak references: if the listener or ebook has been collected, playing or parsing does
     * nothing.
     */
    private WeakReference<ReadAlongListener> refListener;
    private WeakReference<Ebook> refEbook;
    /**
     * Nodes still to play for the current page, head first; smilNodesNext holds the second page's
     * nodes until the first list runs out.
     */
    private ArrayList<SmilNode> smilNodesNow;
    private ArrayList<SmilNode> smilNodesNext;
    private boolean isReadingDoublePage;

    private MediaPlayer mediaPlayer;
    private File openAudioFile;

    private SmilNode currentSmilNode;
    /**
     * Href of the audio currently loaded; setting it to null forces the next play step to reopen
     * and seek, which pause relies on.
     */
    private String openAudioHref;
    private Thread currentThread;

    /**
     * Set only by releaseAudioResources; sleeping threads then stop advancing.
     */
    private boolean isCancelled;

    public MediaOverlayPlayer(ReadAlongListener listener, Ebook ebook) {
        refListener = new WeakReference<>(listener);
        refEbook = new WeakReference<>(ebook);
        // Initialize media player
        mediaPlayer = new MediaPlayer();
        isCancelled = false;
    }

    public void playSingleSmilFile(String smilHref) {
        isReadingDoublePage = false;
        smilNodesNow = parseSmilFile(smilHref);
        playTopSmilNode();
    }

    public void playDoubleSmilFiles(String smilHref1, String smilHref2) {
        isReadingDoublePage = true;
        smilNodesNow = parseSmilFile(smilHref1);
        smilNodesNext = parseSmilFile(smilHref2);
        playTopSmilNode();
    }

    /**
     * Looks the argument up as a manifest item id, not a path, and reads that item's file. It
     * returns null when the ebook is gone or the id is unknown, which isFinishedPlaying treats as
     * a finished page. Each par element becomes one node, in document order.
     */
    private ArrayList<SmilNode> parseSmilFile(String smilHref) {
        ArrayList<SmilNode> smilNodes = null;

        Ebook ebook = refEbook.get();
        if (ebook != null) {

            EbookItem item = ebook.getEbookItemById(smilHref);
            if (item != null) {

                String smilFileStr = ebook.getStringForResourceHref(item.getHref());

                Document document = XmlParser.generateXmlDocumentFromString(smilFileStr);

                smilNodes = new ArrayList<>();

                NodeList listPar = document.getElementsByTagName("par");
                for (int i = 0; i < listPar.getLength(); i++) {
                    if (listPar.item(i).getNodeType() == listPar.item(i).ELEMENT_NODE) {
                        Element elementPar = (Element) listPar.item(i);
                        smilNodes.add(parseSmilNode(elementPar));
                    }
                }

            }

        }

        return smilNodes;
    }

    /**
     * Uses the first text and the first audio element inside the par.
     */
    private SmilNode parseSmilNode(Element elementPar) {
        SmilNode smilNode;

        Element elementText = (Element) elementPar.getElementsByTagName("text").item(0);
        String hrefText = elementText.getAttribute("src");

        Element elementAudio = (Element) elementPar.getElementsByTagName("audio").item(0);
        String hrefAudio = elementAudio.getAttribute("src");
        String begin = elementAudio.getAttribute("clipBegin");
        String end = elementAudio.getAttribute("clipEnd");
        // Clip times may be clock values such as "0:00:01.500" or timecounts such as "1.5s" or
        // "1500ms".
        int msBegin = parseClockValue(begin);
        int msEnd = parseClockValue(end);

        smilNode = new SmilNode(hrefText, hrefAudio, msBegin, msEnd);

        return smilNode;
    }

    /**
     * A value with colons is read as nested base-60 fields: "0:01:02.5" gives ((0*60+1)*60+2.5) =
     * 62.5 s = 62500 ms. Otherwise "1500ms" gives 1500, "2min" gives 120000, "1.5s" gives 1500 and
     * a bare "3" counts as seconds, giving 3000. "ms" must be tested before "s", since "1500ms"
     * also ends in "s".
     */
    private int parseClockValue(String value) {
        String v = value.trim();
        if (v.contains(":")) {
            double seconds = 0;
            for (String part : v.split(":")) seconds = seconds * 60 + Double.parseDouble(part);
            return (int) Math.round(seconds * 1000);
        }
        if (v.endsWith("ms")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 2)));
        if (v.endsWith("min")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 3)) * 60000);
        if (v.endsWith("h")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 1)) * 3600000);
        if (v.endsWith("s")) return (int) Math.round(Double.parseDouble(v.substring(0, v.length() - 1)) * 1000);
        return (int) Math.round(Double.parseDouble(v) * 1000);
    }

    /**
     * Synchronized so a timer thread, pause and resume cannot interleave. isFinishedPlaying may
     * swap the second page's list in, so the remove that follows reads from the new list.
     */
    private synchronized void playTopSmilNode() {
        ReadAlongListener listener = refListener.get();
        if (listener != null) {

            // Check if reading is finished
            if (isFinishedPlaying(listener)) return;

            // Get the first node from the smil file
            currentSmilNode = smilNodesNow.remove(0);

            // Open audio file if necessary and prepare audio
            if (openAudioHref == null || !openAudioHref.equals(currentSmilNode.getAudioHref())) {
                // Nodes that share an audio file keep the player running; only a new file stops
                // the timer and audio, loads the file and seeks to this node's begin.
                openAudioHref = currentSmilNode.getAudioHref();

                // Reset audio resources if necessary
                stopCurrentThread();
                stopCurrentAudio();

                closeAudioFile();

                // Open the audio file
                openAudioFile(openAudioHref);
                // Set audio position to where we need to start
                mediaPlayer.seekTo(currentSmilNode.getMsBegin());
                // Play the audio
                mediaPlayer.start();
            }

            // Set the id of the word we need to highlight
            listener.setHighlightedWord(currentSmilNode.getTextId());

            // Create a thread to sleep for the time span of the current SmilNode
            currentThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int time;
                        // Listener callbacks made through playTopSmilNode from here run on this
                        // timer thread, not the caller's.
                        synchronized (MediaOverlayPlayer.this) {
                            if (isCancelled || mediaPlayer == null || currentSmilNode == null) return;

                            time = currentSmilNode.getMsSpan();
                            // While this clip is playing, sleep only for the remainder: end 4000
                            // and position 3200 gives 800 ms; otherwise sleep the full span of end
                            // minus begin.
                            if (
                                    mediaPlayer.isPlaying()
                                    && mediaPlayer.getCurrentPosition() < currentSmilNode.getMsEnd()
                                    && mediaPlayer.getCurrentPosition() > 0
                            ) {
                                time = currentSmilNode.getMsEnd() - mediaPlayer.getCurrentPosition();
                            }
                        }
                        // The span is negative when end is before begin; it is clamped to zero.
                        Thread.sleep((time < 0) ? 0 : time);

                        synchronized (MediaOverlayPlayer.this) {
                            // Only the thread still recorded as current may advance; a thread
                            // replaced or interrupted by stopCurrentThread leaves playback alone.
                            if (!isCancelled && currentThread == Thread.currentThread()) playTopSmilNode();
                        }
                    } catch (Exception e) {
                        // Also catches the InterruptedException thrown when stopCurrentThread
                        // interrupts the sleep.
                        e.printStackTrace();
                    }
                }
            });
            currentThread.start();

        }
    }

    /**
     * Returns true when nothing is left to play. On a page switch it calls
     * finishedReadingFirstPage. On finishing it releases audio, calls finishedReadingBothPages
     * even in single-page mode, and clears the listener so later play steps do nothing.
     */
    private boolean isFinishedPlaying(ReadAlongListener listener) {
        boolean isFinished = false;

        if (smilNodesNow == null || smilNodesNow.size() == 0) {

            // Check if we need to continue reading onto another page
            if (isReadingDoublePage) {

                if (smilNodesNext != null && smilNodesNext.size() != 0) {

                    smilNodesNow = smilNodesNext;
                    smilNodesNext = null;
                    listener.finishedReadingFirstPage();

                } else {

                    isFinished = true;

                }

            } else {

                isFinished = true;

            }

        }

        if (isFinished) {
            releaseAudioResources();
            listener.finishedReadingBothPages();
            refListener.clear();
        }
        return isFinished;
    }

    /**
     * Puts the current node back at the head so resume replays it from its begin. Clearing
     * openAudioHref makes resume reload the file, since reset leaves the player without a data
     * source.
     */
    public synchronized void pause() {
        if (mediaPlayer != null) {
            if (currentSmilNode != null) smilNodesNow.add(0, currentSmilNode);
            currentSmilNode = null;
            openAudioHref = null;
            stopCurrentThread();
            stopCurrentAudio();
        }
    }

    public void resume() {
        playTopSmilNode();
    }

    private void openAudioFile(String href) {
        Ebook ebook = refEbook.get();
        if (ebook != null) {

            // Strips every leading "../", so "../audio/p1.mp3" is looked up as
            // "OEBPS/audio/p1.mp3".
            while (href.startsWith("../")) {
                href = href.substring(3);
            }

            try {

                openAudioFile = ebook.getFileForResourceHref(href);
                FileInputStream fileInputStream = new FileInputStream(openAudioFile);

                // prepare runs synchronously; the stream is closed only once prepare has finished
                // with its descriptor.
                mediaPlayer.setDataSource(fileInputStream.getFD());
                mediaPlayer.prepare();

                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void closeAudioFile() {
        openAudioFile = null;
    }

    private void stopCurrentAudio() {
        // Stops while playing, then resets so the player can take a new data source.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            // reset returns the player to its idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
    }

    private void stopCurrentThread() {
        if (currentThread != null) currentThread.interrupt();
        currentThread = null;
    }

    /**
     * Stops audio and the timer before setting isCancelled and releasing the player; later code
     * checks for the null player.
     */
    public synchronized void releaseAudioResources() {
        closeAudioFile();
        stopCurrentAudio();
        stopCurrentThread();
        isCancelled = true;

        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

}
