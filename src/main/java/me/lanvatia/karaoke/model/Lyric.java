/*
 * Loads karaoke lyrics from an XML file into a list of Sentences, each with begin and end times
 * and a sequence of Words that carry durations. loadLyric reads the name and singer attributes
 * from the root element. For each word element it keeps the first character of w together with its
 * d duration, and adds a shared space Word after any word whose text is longer than one character.
 * loadLyric appends to the current list without clearing it, so loading twice keeps both sets;
 * releaseLyric empties the list.
 */
package me.lanvatia.karaoke.model;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import me.lanvatia.karaoke.util.Log;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Lyric {
    private ArrayList<Sentence> mSentences = new ArrayList<Sentence>();
    /**
     * One shared instance is used as the space in every sentence, so calling setWord on it would
     * change all of them.
     */
    private Word mSpaceWord = new Word(" ", 0);
    private String mSongName;
    private String mSinger;

    public boolean loadLyric(String lyric_path) {
        Log.d(lyric_path);
        SAXReader lyric_reader = new SAXReader();
        // 不解析外部实体
        lyric_reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Returns an empty source for every entity, so an entity reference in the file
                // reads as empty text.
                return new InputSource(new StringReader(""));
            }
        });
        // True only when the whole file has been read. A bad number or unreadable XML returns
        // false, but any sentences added before the failure stay in mSentences.
        boolean loaded = false;
        try {
            Document lyric_doc = lyric_reader.read(new File(lyric_path));
            Element root = lyric_doc.getRootElement();

            mSongName = root.attributeValue("name");
            mSinger = root.attributeValue("singer");
            Log.d(mSongName);
            Log.d(mSinger);
            for (Iterator<?> it = root.elementIterator(); it.hasNext();) {
                Element elem_line = (Element)it.next();
                // Each child of the root is one line, with begin "b" and end "e" times in
                // units of 10 ms.
                Sentence sentence = new Sentence(Integer.parseInt(elem_line.attributeValue("b")), Integer.parseInt(elem_line.attributeValue("e")));
                mSentences.add(sentence);
                for (Iterator<?> it_child = elem_line.elementIterator(); it_child.hasNext();) {
                    Element elem_word = (Element)it_child.next();
                    String str_word = elem_word.attributeValue("w");
                    // For example, w "I " gives the Word "I" with duration d, followed by the
                    // space word with duration 0.
                    Word word = new Word(str_word.substring(0, 1), Integer.parseInt(elem_word.attributeValue("d")));
                    sentence.addWord(word);
                    if (str_word.length() > 1) {
                        sentence.addWord(mSpaceWord);
                    }
                }
                // Joins the words now and caches the text, so getSentence returns it without
                // rebuilding it.
                sentence.makeSentence();
            }
            loaded = true;
        } catch (NumberFormatException e) {
        } catch (DocumentException e) {
        }

        return loaded;
    }

    public void releaseLyric() {
        mSentences.clear();
    }

    public boolean isEmpty() {
        return (mSentences.size() == 0);
    }

    public int size() {
        return mSentences.size();
    }

    public void add(Sentence sentence) {
        mSentences.add(sentence);
    }

    /**
     * An index out of range returns null instead of throwing; get in Sentence does the same.
     */
    public Sentence getSentence(int index) {
        if (index >= 0 && index < mSentences.size()) {
            return mSentences.get(index);
        }
        return null;
    }

    public String getSongName() {
        return mSongName;
    }

    public String getSinger() {
        return mSinger;
    }

    public static class Sentence {
        private String mSentence;
        private ArrayList<Word> mWords;
        private int mBeginTime;
        private int mEndTime;

        /**
         * Both times start at zero, and the text stays null until the first getSentence call.
         */
        public Sentence() {
            mWords = new ArrayList<Word>();
            mSentence = null;
            mBeginTime = 0;
            mEndTime = 0;
        }

        public Sentence(int begin_time, int end_time) {
            mWords = new ArrayList<Word>();
            mSentence = null;
            mBeginTime = begin_time;
            mEndTime = end_time;
        }

        public String getSentence() {
            // The text is built only while the cache is null, so words added after the first build
            // do not appear in it.
            if (mSentence == null) {
                makeSentence();
            }
            return mSentence;
        }

        private void makeSentence() {
            StringBuffer sentence = new StringBuffer();
            for (Word word : mWords) {
                sentence.append(word.get());
            }
            mSentence = sentence.toString();
        }

        public void setBeginTimeStamp(int begin_time) {
            mBeginTime = begin_time;
        }

        public int getBeginTimeStamp() {
            return mBeginTime;
        }

        public void setEndTimeStamp(int end_time) {
            mEndTime = end_time;
        }

        public int getEndTimeStamp() {
            return mEndTime;
        }

        public void addWord(Word word) {
            mWords.add(word);
        }

        public Word get(int index) {
            if (index >= 0 && index < mWords.size()) {
                return mWords.get(index);
            }
            return null;
        }

        public int size() {
            return mWords.size();
        }
    }

    public static class Word {
        private String mWord;
        private int mDuration;

        public Word(String word, int duration) {
            mWord = word;
            mDuration = duration;
        }

        public void setWord(String word) {
            mWord = word;
        }

        public String get() {
            return mWord;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        public int getDuration() {
            return mDuration;
        }
    }
}
