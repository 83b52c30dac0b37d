-- The seed database that MasterDatabase copies from the assets on first start (build/aapt.sh makes
-- conversity.db from this file). It holds the tables the app reads but never creates; its schema
-- version stays 0, so DatabaseHelper.onCreate adds all the other tables on first open.

-- Tutor chat sessions (ChatSessionDao). One row a session, replaced by _id or session_id.
CREATE TABLE session (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  session_id INTEGER UNIQUE,
  name TEXT,
  trendId INTEGER,
  trendName TEXT,
  ratingForSession REAL,
  ratingByTutor INTEGER,
  ratingByStudent INTEGER,
  sessionStartTime INTEGER,
  sessionEndTime INTEGER,
  tutor_id TEXT,
  student_id TEXT,
  tutorName TEXT,
  studentName TEXT,
  isActive TEXT,
  entryFrom INTEGER
);

-- Messages of a tutor chat session (ChatSessionDao, ChatConversationReader, ChatConversationQuery).
CREATE TABLE chat_conversation (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  session_id INTEGER,
  msg_id INTEGER,
  timestamp INTEGER,
  chatFrom INTEGER,
  fromId TEXT,
  toId TEXT,
  type INTEGER,
  chat_text TEXT,
  updateActionString TEXT,
  correctIncorrectStatus INTEGER,
  mediaPath TEXT,
  mediaResourceId INTEGER,
  mediaResourcePath TEXT,
  mediaStatus INTEGER,
  status INTEGER,
  entryFrom INTEGER
);

-- Commands exchanged in a tutor chat session (ChatActionDao).
CREATE TABLE chat_conversation_action (
  _id INTEGER PRIMARY KEY AUTOINCREMENT,
  session_id INTEGER,
  action INTEGER,
  timestamp INTEGER,
  wrongWord TEXT,
  stringExtra TEXT,
  longExtra INTEGER,
  entryFrom INTEGER,
  fromId TEXT,
  toId TEXT
);

-- Chat users and their profiles (UserDao), in the layout UserDao.migrate writes.
CREATE TABLE user (
  id TEXT PRIMARY KEY,
  displayName TEXT,
  fullName TEXT,
  contactNo TEXT,
  email TEXT,
  role TEXT,
  presence NUMERIC,
  countryISOCode TEXT,
  statusMessage TEXT,
  rating NUMERIC,
  isProfileFetched NUMERIC,
  profilePicPath TEXT
);

-- The words a long press on a tutor chat bubble may look up (TranslationController.isWordInDatabase).
CREATE TABLE words (
  word TEXT NOT NULL UNIQUE COLLATE NOCASE
);

INSERT INTO words (word) VALUES
  ('about'), ('answer'), ('beautiful'), ('book'), ('brother'), ('city'), ('country'), ('dinner'),
  ('family'), ('friend'), ('good'), ('happy'), ('hello'), ('house'), ('language'), ('learn'),
  ('listen'), ('morning'), ('music'), ('people'), ('practice'), ('question'), ('read'), ('school'),
  ('speak'), ('story'), ('teacher'), ('thank'), ('travel'), ('water'), ('weather'), ('work'),
  ('world'), ('write');
