/*
 * Reads the chat_conversation table, joined in places with session, through the shared
 * MasterDatabase instance, and never writes to it. readConversation turns one full row into a
 * ChatConversation, and the list queries reuse it for each row they read. The count methods each
 * run one aggregate query for a session and return 0 when no cursor comes back. The word and audio
 * methods instead walk matching rows in Java: they either parse the updateActionString JSON into a
 * Conversation or open each mediaPath with MediaMetadataRetriever. In sumMediaDuration and
 * countWordsExcludingCorrections a sessionId of -1 widens the scope to every session whose
 * student_id is the current user name.
 */
package com.dordavia.sling.database;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Conversation;
import com.dordavia.sling.db.MasterDatabase;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;
import com.google.gson.JsonSyntaxException;

import core.framework.common.logging.Logger;

import java.io.File;
import java.util.ArrayList;

public class ChatConversationReader {
  /**
   * Taken from the singleton when the reader is built, so all readers share one database handle.
   */
  protected MasterDatabase database = MasterDatabase.getInstance();

  /**
   * count(msg_id) always yields one row, so the answer is true when at least one row has this
   * msg_id, in any session.
   */
  public boolean hasMsgId(long msgId) {
    Cursor cursor = database.query(false,
            "chat_conversation", new String[]{"count (msg_id)"}, "msg_id=?",
            new String[]{
                    Long.toString(msgId)
            }, null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int count = cursor.getInt(0);
        if (count > 0) {
          cursor.close();
          return true;
        }
      }
      cursor.close();
    }
    return false;
  }

  /**
   * The cursor must sit on a row that has every column read here, as a select of all columns
   * gives. This method does not move or close the cursor, so the caller keeps ownership of it.
   */
  public ChatConversation readConversation(Cursor cursor) {
    ChatConversation chatConversation =
            new ChatConversation(cursor.getLong(cursor
                    .getColumnIndex("_id")), cursor.getLong(cursor
                    .getColumnIndex("session_id")),

                    cursor.getLong(cursor.getColumnIndex("timestamp")), cursor
                    .getLong(cursor.getColumnIndex("msg_id")),

                    cursor.getInt(cursor.getColumnIndex("chatFrom")), cursor.getString(
                    cursor.getColumnIndex("fromId")),

                    cursor.getString(cursor.getColumnIndex("toId")), cursor
                    .getInt(cursor.getColumnIndex("type")), cursor
                    .getInt(cursor.getColumnIndex("correctIncorrectStatus")),
                    cursor.getString(cursor
                            .getColumnIndex("updateActionString")),

                    cursor.getString(cursor.getColumnIndex("chat_text")), cursor
                    .getString(cursor.getColumnIndex("mediaPath")),
                    cursor.getLong(cursor
                            .getColumnIndex("mediaResourceId")),
                    cursor.getString(cursor
                            .getColumnIndex("mediaResourcePath")),
                    cursor.getInt(cursor
                            .getColumnIndex("status")),
                    cursor.getInt(cursor
                            .getColumnIndex("mediaStatus")));
    return chatConversation;
  }

  /**
   * Reads only the type column of the cursor's current row and leaves the cursor where it is.
   */
  public int getType(Cursor cursor) {
    return cursor.getInt(cursor.getColumnIndex("type"));
  }

  /*
    get all conversations for a session with certain status and chatFrom
     */
  public ArrayList<ChatConversation> getConversationsByStatusAndSender(long sessionId, int status,
                                                                       int chatFrom) {
    ArrayList<ChatConversation> conversations = new ArrayList<>();

    // The three values are passed as strings in the order status, chatFrom, session_id, matching
    // the placeholders.
    Cursor cursor = database.query(false,
            "chat_conversation", null, "status = ? and chatFrom= ? and session_id= ?",
            new String[]{
                    status + "", chatFrom + "", sessionId + ""
            },
            null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          ChatConversation chatConversation = readConversation(cursor);
          conversations.add(chatConversation);
        } while (cursor.moveToNext());
        cursor.close();
        return conversations;
      }
      cursor.close();
    }
    // When nothing matches, the result is null rather than an empty list, so callers must check
    // for null.
    return null;
  }

  /*
     get conversations from chatFrom 2 with the given status that were edited
     or whose correctIncorrectStatus is not 3
     */
  public ArrayList<ChatConversation> getPendingConversations(long sessionId, int status) {
    ArrayList<ChatConversation> conversations = new ArrayList<>();
    // chatFrom is fixed to 2 here. A row qualifies when it has a non-empty updateActionString or
    // when its correctIncorrectStatus differs from 3.
    Cursor cursor = database.query(false,
            "chat_conversation", null, "status = ? and chatFrom= ? and session_id= ? and " +
                    "(updateActionString!=\"\" or correctIncorrectStatus !=3)",
            new String[]{
                    status + "", "2", sessionId + ""
            },
            null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          ChatConversation chatConversation = readConversation(cursor);
          conversations.add(chatConversation);
        } while (cursor.moveToNext());
        cursor.close();
        return conversations;
      }
      cursor.close();
    }
    // As with getConversationsByStatusAndSender, no match gives null, not an empty list.
    return null;
  }

  /*
    get the chat texts of type 6 conversations of a session whose correctIncorrectStatus is 3
     */
  public ArrayList<String> getCorrectedTexts(long sessionId) {
    // Unlike the two list queries above, this one returns an empty list rather than null when no
    // row matches.
    ArrayList<String> texts = new ArrayList<String>();
    Cursor cursor = database.query(false, "chat_conversation", new
            String[]{"chat_text"},
            "session_id= ? and type = ? and correctIncorrectStatus = ?", new String[]{sessionId + "",
                    "6",
                    "3"}, null, null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String chatText = cursor.getString(cursor
                  .getColumnIndex("chat_text"));
          texts.add(chatText);
        } while (cursor.moveToNext());
        cursor.close();
        return texts;
      }
      cursor.close();
    }
    return texts;
  }

  /*
      count conversations of a session whose correctIncorrectStatus is 1 or 4
     */
  public int countCorrectAnswers(long sessionId) {
    // sessionId is a long, so it goes into the SQL as a plain numeric literal.
    String sql = "select count(_id) from chat_conversation where (correctIncorrectStatus =1 or " +
            "correctIncorrectStatus =4 ) and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    // An aggregate query returns one row even with no matches, so count stays 0 only when the
    // cursor is null.
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Counts the session's rows whose type is 2, using the same single-row count pattern.
   */
  public int countType2Conversations(long sessionId) {
    String sql = "select count(_id) from chat_conversation where type=2 and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Only rows with a non-zero msg_id are counted, and rows of type 5 are left out.
   */
  public int countMessagesExcludingType5(long sessionId) {
    String sql = "select count(_id) from chat_conversation where msg_id!=0 and type!=5 and session_id="
            + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * countCorrectedConversations equals this count plus countCorrectAnswers, because the status
   * values 1, 4 and 2 cannot overlap on one column.
   */
  public int countStatus2Conversations(long sessionId) {
    String sql =
            "select count(_id) from chat_conversation where correctIncorrectStatus =2 and session_id="
                    + sessionId;

    Cursor cursor = database.rawQuery(sql, null);

    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Counts the session's rows whose type is 3.
   */
  public int countType3Conversations(long sessionId) {
    String sql =
            "select count(_id) from chat_conversation where type =3 and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);

    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Matches status 1, 4 or 2. For example, 3 rows with status 1, 1 with status 4 and 2 with status
   * 2 give 6.
   */
  public int countCorrectedConversations(long sessionId) {
    String sql = "select count(_id) from chat_conversation where " +
            "(correctIncorrectStatus =1 or correctIncorrectStatus =4 or correctIncorrectStatus =2) " +
            "and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /*
  Finds total seconds of audio in the media files sent from chatFrom 2.
   */
  public int sumMediaDuration(long sessionId) {
    String sql;
    int duration = 0;

    // A join on session_id ties each conversation to its session, so only sessions with a matching
    // student_id contribute.
    if (sessionId == -1) {  // all sessions of the current user
      sql = "select chat_conversation.mediaPath from session, chat_conversation"
          + " where session.student_id=?"
          + " AND session.session_id=chat_conversation.session_id AND chatFrom=2";

      Cursor cursor = database.rawQuery(sql, new String[]{
              String.valueOf(UserSessionManager.getInstance().getUserName())
      });
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            // A new retriever is made for each row and released in the finally block, even when
            // the loop continues early.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
            String mediaPath = cursor.getString(
                    cursor.getColumnIndex("mediaPath"));

            if (!StringUtils.isEmpty(mediaPath)) {
              new File(mediaPath);
              String hasAudio;
              try {
                retriever.setDataSource(mediaPath);
                hasAudio = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
              } catch (Exception e) {
                // A file that cannot be opened or read is skipped. Continue still runs the finally
                // release and then moveToNext.
                continue;
              }
              // Only files whose has-audio metadata is "yes" are counted. Their duration metadata,
              // which Android reports in milliseconds, goes through TimeUtils.toSeconds before it
              // is added.
              if (hasAudio != null && hasAudio.equalsIgnoreCase("yes")) {
                duration +=
                        TimeUtils.toSeconds(Long.parseLong(retriever
                                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
              }
            }
            } finally {
              try { retriever.release(); } catch (Exception ignored) { }
            }
          } while (cursor.moveToNext());
          cursor.close();
        }
        cursor.close();
      }

      return duration;

    }
    // Single-session path: it repeats the per-row audio logic above, filtered by session_id and
    // chatFrom 2 with no join.
    Cursor cursor = database.query(false, "chat_conversation", new
                    String[] {
            "mediaPath"
    }, "chatFrom= ? and session_id= ? ", new String[]{
                    "2", sessionId + ""
            }, null, null, null,
            null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          try {
          String mediaPath = cursor.getString(cursor.getColumnIndex("mediaPath"));
          if (!StringUtils.isEmpty(mediaPath)) {
            new File(mediaPath);
            String hasAudio;
            try {
              retriever.setDataSource(mediaPath);
              hasAudio = retriever
                      .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            } catch (Exception e) {
              // As in the all-sessions branch, an unreadable file only skips this row and leaves
              // the running total intact.
              continue;
            }
            if (hasAudio != null && hasAudio.equalsIgnoreCase("yes")) {
              duration += TimeUtils.toSeconds(Long.parseLong(retriever
                      .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            }
          }
          } finally {
            try { retriever.release(); } catch (Exception ignored) { }
          }
        } while (cursor.moveToNext());

        cursor.close();
      }

      cursor.close();
    }

    return duration;

  }

  /**
   * Counts the session's rows whose type is 1.
   */
  public int countType1Conversations(long sessionId) {
    String sql =
        "select count(_id) from chat_conversation where type=1 and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);

    int count = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Counts only status 4, which is a subset of what countCorrectAnswers counts.
   */
  public int countStatus4Conversations(long sessionId) {
    String sql = "select count(_id) from chat_conversation where correctIncorrectStatus =4 and session_id="
            + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Counts the session's rows whose type is 4.
   */
  public int countType4Conversations(long sessionId) {
    String sql =
            "select count(_id) from chat_conversation where type =4 and session_id=" + sessionId;

    Cursor cursor = database.rawQuery(sql, null);

    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Adds up the size of sentence.words from each row's correction JSON, skipping rows that have no
   * sentence or no word list.
   */
  public int countCorrectedWords(long sessionId) {
    String sql =
        "select updateActionString from chat_conversation where updateActionString!=\"\" and session_id="
                + sessionId;

    Cursor cursor = database.rawQuery(sql, null);
    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String correctionJson = cursor.getString(0);
          try {
            Conversation conversation = JsonUtils
                    .fromJson(correctionJson, Conversation.class);
            if (conversation.getSentence() != null 
                    && conversation.getSentence().getWords() != null) {
              count += conversation.getSentence().getWords().size();
            }
          } catch (JsonSyntaxException e) {
            // A malformed JSON value stops the scan, so the method returns only what the earlier
            // rows added.
            Logger.log(Log.ERROR,
                "Exception while parsing string for word correction report" + e.getMessage());
            break;
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return count;
  }

  /**
   * Same scan as countCorrectedWords, but it adds up the sentence's translation list instead of
   * its word list.
   */
  public int countTranslatedWords(long sessionId) {
    String sql =
        "select updateActionString from chat_conversation where updateActionString!=\"\" and session_id="
                + sessionId;

    Cursor cursor = database.rawQuery(sql, null);    int count = 0;

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          String correctionJson = cursor.getString(0);
          try {
            Conversation conversation = JsonUtils
                    .fromJson(correctionJson, Conversation.class);
            if (conversation.getSentence() != null 
                    && conversation.getSentence().getTranslation() != null) {
              count += conversation.getSentence().getTranslation().size();
            }
          } catch (JsonSyntaxException e) {
            // As in countCorrectedWords, a parse error logs the value and ends the loop with a
            // partial count.
            Logger.log(Log.ERROR, "Exception while parsing " +
                correctionJson + " for word correction report" + e.getMessage());
            break;
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return count;
  }

  /*
  Count words, leaving out those starting with a surrogate or symbol character
  and those covered by corrections
   */
  public int countWordsExcludingCorrections(long sessionId) {
    String sql;
    int count = 0;

    Cursor cursor;

    // Both branches keep only rows with chatFrom 2 whose type is not 5, and they select the same
    // two columns read below.
    if (sessionId == -1) {  // all sessions of the current user
      sql = "select chat_conversation.chat_text, chat_conversation.updateActionString"
              + " from session, chat_conversation where session.student_id=? AND " +
              "session.session_id=chat_conversation.session_id AND type!=5 AND chatFrom=2";
      cursor = database.rawQuery(sql, new String[]{
              String.valueOf(UserSessionManager.getInstance().getUserName())
      });
    } else {
      cursor = database.query(false, "chat_conversation",
              new String[]{"chat_text", "updateActionString"},
              "type!= ? and chatFrom= ? " +
                      "and session_id= ? ",
              new String[]{"5", "2",
              sessionId + ""},
              null, null, null, null);
    }

    if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            final String text = cursor.getString(cursor.getColumnIndex("chat_text"));
            // A null chat_text is treated as empty so the split and the substring below have a
            // string to work on.
            final String trimText = text != null ? text.trim() : "";
            final String[] splits = trimText.split("\\s+");
            // Splitting an empty string still gives one element, so the isEmpty check is what
            // turns a blank text into 0 words.
            final int total = trimText.isEmpty() ? 0 : splits.length;

            int number = 0;
            // A token whose first char is a surrogate, for example one that starts with an emoji,
            // or an OTHER_SYMBOL char is not counted as a word. "hello world 😀" gives total 3,
            // number 1 and totalWords 2.
            for (int i = 0; i < total; i++) {
              int type = Character.getType(splits[i].charAt(0));
              if (type == Character.SURROGATE
                  || type == Character.OTHER_SYMBOL) {
                number++;
              }
            }
            int totalWords = total - number;

            int correctedWords = 0;
            final String correctionJson = cursor.getString(cursor.getColumnIndex(
                    "updateActionString"));
            // Rows with no correction JSON keep their full word count.
            if (!StringUtils.isEmpty(correctionJson)) {
              try {
                final Conversation conversation = JsonUtils.fromJson(correctionJson,
                        Conversation.class);
                if (conversation.getSentence() != null
                        && conversation.getSentence().getWords() != null) {
                  final ArrayList<Conversation.Word> words = conversation.getSentence().getWords();
                  for (int i = 0, size = words.size(); i < size; i++) {
                    final Conversation.Word.Correction correction = words.get(i).getCorrection();
                    // The correct start and end indexes are used as offsets into the trimmed text,
                    // so they have to be valid for trimText.
                    int startIndex = correction.getCorrect().getStartIndex();
                    int endIndex = correction.getCorrect().getEndIndex();
                    // A span is counted only when UiUtils.isNextOf accepts the index pair.
                    if (UiUtils.isNextOf(startIndex, endIndex)) {
                      String correct = trimText.substring(startIndex, endIndex).trim();
                      if (!correct.isEmpty()) {
                        // Each corrected span takes away its own word count. With "hello world",
                        // start 0 and end 5, the span is "hello", 1 word is taken away, and the
                        // row adds 2 - 1 = 1.
                        int split = correct.split("\\s+").length;
                        correctedWords += split;
                      }
                    }
                  }
                }
              } catch (JsonSyntaxException e) {
                Logger.log(Log.ERROR,
                        "Exception while parsing string for word correction count" + e.getMessage());
                // A parse error ends the loop before this row's words are added, so the return
                // value holds only the earlier rows.
                break;
              }
            }

            count += totalWords - correctedWords;
          } while (cursor.moveToNext());
          cursor.close();
        }
        cursor.close();
      }
    // The total can drop below a row's raw count when corrected spans take away more words than
    // the row's text has.
    return count;
  }
}
