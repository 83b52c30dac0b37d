/*
 * Owns the app's single SQLite database file. On first use it copies a bundled database from
 * assets when no readable file exists, then opens it through an SQLiteOpenHelper whose schema
 * version is the app's version code. The nested helper creates every table in its latest form in
 * onCreate. In onUpgrade it first reruns onCreate, then walks each version step from the stored
 * version up to the current one, applying column adds, table rebuilds, file moves and delayed
 * follow-up jobs. The outer singleton hands out the open handle and thin insert, query, update,
 * replace, delete and raw-SQL wrappers that turn exceptions into -1, null or false results.
 */
package com.dordavia.sling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import core.framework.common.logging.Logger;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.controller.RemotePagesController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserPrefsData;
import com.dordavia.sling.database.PaymentHistoryDao;
import com.dordavia.sling.database.PlanDao;
import com.dordavia.sling.database.UserReportsDao;
import com.dordavia.sling.database.CatalogueDao;
import com.dordavia.sling.database.ProductPlanMappingDao;
import com.dordavia.sling.database.SettingsDao;
import com.dordavia.sling.database.CountryDao;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.database.UserDao;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BotFilePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.SlingGCMNotifications;
import com.dordavia.sling.model.UpdateUserProfileRequestResponse;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Product;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Eagerly created singleton. The static instance opens the database during class initialization,
 * so whichever thread first touches the class runs the asset copy and any pending onCreate or
 * onUpgrade work.
 */
public class MasterDatabase {

	
	/**
	 * Serves as the SQLiteOpenHelper schema version, so any build whose version code is higher
	 * than the one stored in the file makes the helper run onUpgrade; the switch cases there are
	 * keyed to these codes. It must stay declared above instance, because static fields initialize
	 * in text order and the constructor reads it through DatabaseHelper.
	 */
	private static final int version = UtterApp.getVersionCode();
	
	/**
	 * Directory that databaseExists and copyDatabaseFromAssets check and write, with a trailing
	 * separator so the file name can be appended directly. The helper opens "conversity.db"
	 * through the context instead, so both refer to the same file only when UtterApp.dataDirectory
	 * is the app's data directory. Like version, it must be initialized before instance.
	 */
	private static final String databaseDir = UtterApp.dataDirectory + File.separator + "databases" + File.separator;
	/**
	 * Set in initialize and read by copyDatabaseFromAssets to reach the assets.
	 */
	private Context context = null;
	/**
	 * Writable handle obtained in openDatabase. It stays null if initialization failed, which is
	 * the case rawQuery checks before retrying.
	 */
	private SQLiteDatabase database = null;
	/**
	 * Built in initialize with the fixed file name; openDatabase asks it for the writable handle.
	 */
	private DatabaseHelper helper = null;
	/**
	 * Declared after version and databaseDir on purpose. Static initializers run top to bottom and
	 * this constructor call needs both already set; moved above them, it would read version as 0
	 * and databaseDir as null.
	 */
	private static final MasterDatabase instance = new MasterDatabase();
	
	/**
	 * Relies on UtterApp.appContext already being set when the class is first loaded.
	 */
	private MasterDatabase() {
		initialize(UtterApp.appContext);
	}

	/**
	 * Runs in a fixed order: make sure a database file exists (copying the asset if needed), build
	 * the helper, then open it so onCreate or onUpgrade runs at once. SQLException and other
	 * exceptions are logged and leave database null. An Error thrown by checkDatabase is not an
	 * Exception, so it escapes these catches and leaves the constructor.
	 */
	private void initialize(Context context) {
		this.context=context;
		try {
			try {
				// Must run before the helper opens the file. Otherwise the helper would create an
				// empty database and onCreate would build the tables instead of the bundled copy
				// being used.
				checkDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.log(Log.ERROR,"MasterDatabase","IOException in initializing DB : "+e.getMessage());
			}
			// The framework resolves the name against the context. The copied file's stored user
			// version then decides what happens on open: version 0 leads to onCreate, and a
			// version below the app code leads to onUpgrade.
			helper = new DatabaseHelper(this.context,"conversity.db");
			openDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR,"MasterDatabase","SQLException in initializing DB : "+e.getMessage());
		} catch (Exception e) {
			Logger.log(Log.ERROR,"MasterDatabase","Exception in initializing DB : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty hook that the CRUD wrappers below call from both their try and finally blocks.
	 * Anything added here runs on every wrapper call.
	 */
	public void onOperationDone() {
		// Hook called after each database operation.
	}
	
	/**
	 * Handles schema creation and stepwise migration. Every migration helper is private and
	 * reached only from onCreate and onUpgrade, which SQLiteOpenHelper calls while openDatabase is
	 * opening the file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String dbname) {
			// Passes the app version code so the helper can compare it with the version stored in
			// the file.
			super(context, dbname, null, version);

		}		

		/**
		 * IF EXISTS turns dropping an absent table into a no-op instead of an error.
		 */
		private void dropTable(String tableName, SQLiteDatabase database) {
			database.execSQL("DROP TABLE IF EXISTS " + tableName);
		}

		/**
		 * Resets the downloaded collection in two phases. The files are removed at once, but the
		 * three download flags are cleared only after the delay, after onUpgrade has returned,
		 * using the database handle captured here.
		 */
		private void migrateCollectionImages(final SQLiteDatabase database) {
			// Deleting already downloaded collection.
			String collectionDirPath = StoragePaths.getAppDir() + File.separator + "sling_collection";
			// The path is built from StoragePaths.getAppDir plus the sling_collection folder,
			// which also holds the images folder that case 20 cleans.
			FileUtils.deleteRecursively(collectionDirPath);

			// Disabling collection downloaded flags after a delay.
			BackgroundHandler backgroundHandler = new BackgroundHandler();
			// The runnable keeps the onUpgrade database handle, so it writes through that handle
			// even though it runs later.
			backgroundHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// The three flag writes share one transaction on the captured handle; any
						// exception from it is logged by the outer catch.
						database.beginTransaction();
						SettingsManager.getInstance().putBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false);
						SettingsManager.getInstance().putBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false);
						SettingsManager.getInstance().putBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false);
						try {
							database.setTransactionSuccessful();
							Logger.log(Log.DEBUG,"MasterDatabase","Collections downloaded flags disabling transaction commit : "+"Success");
						} catch (Exception e) {
							Logger.log(Log.ERROR,"MasterDatabase","Collections downloaded flags disabling transaction commit : "+"Error:"+e.getMessage());
							e.printStackTrace();
						} finally {
							database.endTransaction();
						}
					}catch (Exception e) {
						Logger.log(Log.ERROR,"MasterDatabase","Collections downloaded flags disabling : "+"Error:"+e.getMessage());
					}
				}
			}, 3000);
		}

		/**
		 * Adds sortKey to the five catalogue-level tables and productStatus to product, then
		 * resets bot completion timestamps, all in one transaction.
		 */
		private void migrateForCatalogSorting(final SQLiteDatabase database) {
			try {
				database.beginTransaction();
				// Each call stands alone. If the column already exists, for example because
				// onCreate just built the table with it, addColumn logs the failure and the later
				// calls still run.
				addColumn( database, "catalogue", "sortKey", " INTEGER ", "0");
				addColumn( database, "category", "sortKey", " INTEGER ", "0");
				addColumn( database, "chapter", "sortKey", " INTEGER ", "0");
				addColumn( database, "product", "sortKey", " INTEGER ", "0");
				addColumn( database, "topic", "sortKey", " INTEGER ", "0");
				// The default is the ordinal of ACTIVATED, so existing products store that status.
				// Reordering the ProductStatus enum would change the number written here.
				addColumn( database, "product", "productStatus", " INTEGER ", "" + Product.ProductStatus.ACTIVATED.ordinal());
				// Sets botCompletionTimeStamp to 0 on every user_bot_script row; there is no WHERE
				// clause.
				database.execSQL("UPDATE user_bot_script SET botCompletionTimeStamp = 0 ;" );
				try {
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogSorting : "+"Error:"+e.getMessage());
			}
		}

		/**
		 * Adds the column at once with default 0. After the delay it copies the stored
		 * catalogue-subscription setting into every user_prefs row, but only for a logged-in user.
		 */
		private void migrateUserPrefsSubscription(final SQLiteDatabase database) {

			addColumn(database, "user_prefs", "isUserCatalogueSubscription", " INTEGER ", "0");

			// Copies the catalogue subscription setting into user_prefs after a delay.
			BackgroundHandler backgroundHandler = new BackgroundHandler();
			backgroundHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Example: when IS_CATALOGUE_SUBSCRIPTION is true the statement sets
						// isUserCatalogueSubscription to 1 on all rows; otherwise it sets 0.
						String updateQuery = "UPDATE user_prefs SET isUserCatalogueSubscription = "
								+ (SettingsManager.getInstance().getBoolean("IS_CATALOGUE_SUBSCRIPTION", false) ? " 1 " : " 0 ")
								+ " ;";
						// When nobody is logged in nothing is written, and the rows keep the
						// column default 0.
						if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
							database.execSQL(updateQuery);
						}
					} catch (Exception e) {
						Logger.log(Log.ERROR, "MasterDatabase", "migrate For S_A_R_1_0_1_6 : " + "Error:" + e.getMessage());
					}
				}
			}, 3000);
		}

		/**
		 * Adds the catalogue, plan, payment, country and related tables and moves the free-session
		 * flag from user_subscription_status into user_prefs, all inside one transaction. The flag
		 * move and each column add have their own try, so a failure there is logged and the
		 * remaining steps continue.
		 */
		private void migrateForCatalogues(final SQLiteDatabase database) {
			try {
				database.beginTransaction();

				// Add new tables for catalogues, categories, products, chapters, trends.
				database.execSQL( "CREATE TABLE IF NOT EXISTS catalogue ( " +
						"catalogueId INTEGER  PRIMARY KEY  , " +
						"catalogueType INTEGER  , " +
						"catalogueName TEXT  , " +
						"catalogueDescription TEXT  , " +
						"isPremiumCatalogue INTEGER  , " +
						"isCoupon INTEGER  , " +
						"imageURL TEXT  , " +
						"thumbnailURL TEXT  , " +
						"logoURL TEXT  , " +
						"categoryViewId INTEGER  , " +
						"isAllPaid INTEGER  , " +
						"isCatalogueSubscription INTEGER  , " +
						"sortKey INTEGER  DEFAULT 0 , " +
						"isAutoBotDownload INTEGER  DEFAULT 0 , " +
						"isBotsFetchListRequired INTEGER  DEFAULT 0 , " +
						"unlockExpertBotCount INTEGER  DEFAULT 1);" );

				// The table definitions in this method match those in onCreate, so a database
				// built by either path ends up with the same columns for these tables.
				database.execSQL( "CREATE TABLE IF NOT EXISTS category ( " +
						"categoryId INTEGER  PRIMARY KEY  , " +
						"categoryName TEXT  , " +
						"categoryDescription TEXT  , " +
						"catalogueId INTEGER  , " +
						"sortKey INTEGER  DEFAULT 0 , " +
						" FOREIGN KEY (catalogueId) REFERENCES catalogue(catalogueId) ON DELETE CASCADE );" );

				database.execSQL( "CREATE TABLE IF NOT EXISTS product ( " +
						"productId INTEGER  PRIMARY KEY  , " +
						"catalogueId INTEGER  , " + // Catalogue
						"categoryId INTEGER  , " + // Category
						"productName TEXT  , " + // ProductName
						"productOverview TEXT  , " + // Overview
						"imageURL TEXT  , " + // ImageURL
						"thumbnailURL TEXT  , " + // ImageURL thumbnail
						"logoURL TEXT  , " + // LogoURL
						"isCertified INTEGER  , " + // isCertified
						"isNew INTEGER  , " + // isNew
						"isOneTapItem INTEGER  , " + // isOneTapItem
						"productTopicCount INTEGER  , " + // Product topic count
						"sortKey INTEGER  DEFAULT 0 , " +
						"productStatus INTEGER  , " + // Product status
						" FOREIGN KEY (categoryId) REFERENCES category(categoryId) ON DELETE CASCADE );" );

				database.execSQL("CREATE TABLE IF NOT EXISTS chapter ( " +
						"chapterId INTEGER  , " +   // Chapter ID
								"catalogueId INTEGER  , " + // CatalogueId
								"categoryId INTEGER  , " + // Category ID
								"productId INTEGER  , " + // Product ID
								"chapterName TEXT  , " + // Chapter Name
								"sortKey INTEGER  DEFAULT 0 , " +
								" PRIMARY KEY (chapterId , productId) , " +
								" FOREIGN KEY (productId) REFERENCES product(productId) ON DELETE CASCADE );"
				);
				database.execSQL("CREATE TABLE IF NOT EXISTS topic ( " +
						"trendId INTEGER  PRIMARY KEY  , " +
								"catalogueId INTEGER  , " +
								"categoryId INTEGER  , " +
								"productId INTEGER  , " +
								"chapterId INTEGER  , " +
								"botFileName TEXT  , " + // Bot file name
								"isLockedTrend INTEGER  , " + // isLockedTrend
								"isLearnBot INTEGER  , " + // isLearnBot
								"isTestBot INTEGER  , " + // isTestBot
								"isSeparator INTEGER  , " + // IsSeperator
								"topic TEXT  , " + // Topic name ( TrendName )
								"sortKey INTEGER  DEFAULT 0 , " +
								"isExpertEnabled INTEGER  DEFAULT 1 , " + // is Expert Chat Enabled
								" FOREIGN KEY (chapterId) REFERENCES chapter(chapterId) ON DELETE CASCADE );"
				);

				database.execSQL( "CREATE TABLE IF NOT EXISTS user_catalogue ( " +
						"userName TEXT  , " +
						"catalogueId INTEGER  , " +
						"isCatalogueLocked INTEGER  DEFAULT 1 , " +
						" UNIQUE  (userName , catalogueId) );" );

				database.execSQL("CREATE TABLE IF NOT EXISTS plan ( " +
						"planId INTEGER  PRIMARY KEY  , " +
								"planName TEXT  , " +
								"planDescription TEXT  , " +
								"planValidity INTEGER  , " +
								"planAmount REAL  , " +
								"noOfLiveSessions INTEGER  , " +
								"planTypeId INTEGER  , " +
								"skuId TEXT  , " +
								"promotionalPlanAmount REAL  , " +
								"noOfBotSessions INTEGER  , " +
								"fortumoConfigId INTEGER  , " +
								"offer TEXT  , " +
								"summary TEXT  , " +
								"sortKey INTEGER  DEFAULT 0);"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( " +
						"userName TEXT  NOT NULL  , " +
								"planId INTEGER  NOT NULL  , " +
								"subscriptionStartTs long  , " +
								"subscriptionExipryTs long  , " +
								"completedLiveSessionCount INTEGER  , " +
								"userPlanSubscriptionStatus INTEGER  , " +
								"catalogueId INTEGER  , " +
								"categoryId INTEGER  , " +
								"productId INTEGER  , " +
								"completedBotSessionCount INTEGER  , " +
								"isSubscription INTEGER  DEFAULT 0 , " +
								"planTypeId INTEGER  , " +
								" UNIQUE  (userName , productId , planId));"
				);

				database.execSQL( "CREATE TABLE IF NOT EXISTS product_plan_mapping ( " +
						"planId INTEGER  , " +
						"productId INTEGER  , " +
						"isAvailable INTEGER  DEFAULT 0 , " +
						" UNIQUE  (productId , planId));" );

				database.execSQL("CREATE TABLE IF NOT EXISTS payment_history  ( " +
						"userName TEXT  , " +
								"planId INTEGER  , " +
								"paymentMethodId INTEGER  , " +
								"transactionId TEXT  , " +
								"amount REAL  , " +
								"currencyCode TEXT  , " +
								"orderId TEXT  NOT NULL  UNIQUE  , " +
								"paymentMode TEXT  , " +
								"paymentTS long  , " +
								"paymentStatus TEXT  , " +
								"paymentStatusCode INTEGER  , " +
								"slingTxnId TEXT  , " +
								"catalogueId INTEGER  , " +
								"categoryId INTEGER  , " +
								"productId INTEGER );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS country ( " +
						"isoCode char(2)  PRIMARY KEY  NOT NULL  , " +
								"name TEXT  NOT NULL  , " +
								"callingCode TEXT  NOT NULL  , " +
								"mobileNumberFormat TEXT  , " +
								"currencySymbol TEXT  NOT NULL );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS device_progress_tracker_response ( " +
						"userName TEXT  , " +
								"topicId INTEGER  , " +
								"progressStatus INTEGER  , " +
								"topicCount INTEGER  , " +
								"catalogueId INTEGER  , " +
								"categoryId INTEGER  , " +
								"productId INTEGER  , " +
								"sessionId long  , " +
								" UNIQUE (userName , topicId , catalogueId , categoryId , productId));"
				);

				database.execSQL( "CREATE TABLE IF NOT EXISTS user_prefs ( name TEXT  NOT NULL  UNIQUE  , " +
						"isFreeSessionsInfoSeen INTEGER  , " +
						"catalogueDataTS long  DEFAULT 0 , " +
						"translationLanguagePos INTEGER  DEFAULT -1 , " +
						"translationLanguageCode TEXT  , " +
						"isDefaultTranslationLanguageSet INTEGER  , " +
						"isUserCatalogueSubscription INTEGER  , " +
						"isExpertChatEnabled INTEGER  , " +
						"isUtterLiveChatEnabled INTEGER  DEFAULT 0 , " +
						"isPaidUser INTEGER  DEFAULT 0 , " +
						"isPaidUserEver INTEGER  DEFAULT 0 , " +
						"isUtterNotificationsEnabled INTEGER  DEFAULT 0 , " +
						"showShareDialog INTEGER  DEFAULT 0 , " +
						"postPaymentBotCount INTEGER  DEFAULT 0 , " +
						"isShareDialogEnabled INTEGER  DEFAULT 0 , " +
						"isLiveChatHistoryAvailable INTEGER  DEFAULT 0 );" );

				// Flag migration
				try {
					// Copy the flags before dropping the table
					database.execSQL( "INSERT OR REPLACE INTO user_prefs ( name , isFreeSessionsInfoSeen ) "
							+ " SELECT name , isFreeSessionsInfoSeen FROM user_subscription_status ;" );
					// The copy just above uses INSERT OR REPLACE keyed on the unique name column.
					// A matching user_prefs row is therefore replaced by one holding only name and
					// the copied flag, and its other columns fall back to their defaults. The drop
					// runs only if that copy succeeded; if the source table is missing, both are
					// skipped with a log entry.
					database.execSQL( "DROP TABLE user_subscription_status ;" );
				}catch (Exception e) {
					Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
				}

				database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_scripts ( " +
						"_id integer primary key autoincrement  , " +
								"downloadID INTEGER  , " +
								"scriptName TEXT  , " +
								"downloadState TEXT  , " +
								"reDownloadRequired INTEGER );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS language_code ( " +
						"_id integer primary key autoincrement  , " +
								"languageCode TEXT  , " +
								"language TEXT  , " +
								"isoCode TEXT );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS fortumo_config ( " +
						"fortumoConfigId INTEGER  PRIMARY KEY  , " +
								"serviceId TEXT  , " +
								"appSecret TEXT  , " +
								"productName TEXT );"
				);


				// Reports and bot session changes
				try {
					addColumn( database, "user_reports", "topicId", " INTEGER ", "0");
				}catch (Exception e) {
					Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
				}

				// After this index exists, any insert that repeats a userName and sessionId pair
				// in user_reports fails.
				database.execSQL( "CREATE UNIQUE INDEX IF NOT EXISTS unique_session ON user_reports ( "
						+ "userName" + " , " + "sessionId" + " ); ");

				// User Bot session updates
				try {
					addColumn( database, "user_bot_script",
							"filesDownloaded", " TEXT ", "");
				}catch (Exception e) {
					Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
				}

				// Media download Changes
				try {
					// Existing downloaded_media rows receive -1 as their downloadID.
					addColumn( database, "downloaded_media", "downloadID", " INTEGER ", "-1");
				}catch (Exception e) {
					Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
				}


				// Add new column for bot chat conversation
				try {
					addColumn( database, "bot_chat_conversation", "tag",
							" TEXT ", "");
				}catch (Exception e) {
					Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
				}

				try {
					// Reached only when nothing above escaped into the outer catch. endTransaction
					// in finally commits when the transaction was marked successful and rolls it
					// back otherwise.
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateForCatalogues : "+"Error:"+e.getMessage());
			}
		}

		/**
		 * Reloads the country table from the bundled script and adds the translation-position
		 * column. After the delay it copies the saved default language position into every
		 * user_prefs row.
		 */
		private void migrateCountries(final SQLiteDatabase database) {
			// The table is emptied first so the script starts from no rows under the isoCode
			// primary key.
			database.execSQL("DELETE FROM country;");
			try {
				Logger.log(Log.DEBUG, "MasterDatabase", "Number of countries inserted : " +
						MasterDatabase.executeScriptResource( database, R.raw.table_country_insert_queries));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","DatabaseHelper:onCreate : "+"Error:"+e.getMessage());
			}

			addColumn(database, "user_prefs", "translationLanguagePos", " INTEGER ", "-1");

			// Sets the translation language position after a delay.
			BackgroundHandler backgroundHandler = new BackgroundHandler();
			backgroundHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Example: a saved position of 3 writes translationLanguagePos = 3 to all
						// rows. With nothing saved, the -1 default is written.
						String updateQuery = "UPDATE user_prefs SET translationLanguagePos = "
								+ SettingsManager.getInstance().getInt("DEFAULT_LANGUAGE_SELECTED_POSITION", -1) + " ;";
						database.execSQL(updateQuery);
					}catch (Exception e) {
						Logger.log(Log.ERROR,"MasterDatabase","migrate For S_A_R_1_0_0_5 : "+"Error:"+e.getMessage());
					}
				}
			}, 3000);
		}

		/**
		 * Moves the stored login id of a logged-in user into LoginController.
		 */
		private void migrateLoggedInUser(){
			// Picks the login id in a fixed order. A user without a contact number uses the stored
			// Google id when a Google account is signed in, and otherwise the second stored social
			// id if it is non-blank. A user with a contact number uses USER_CONTACT_NO if it is
			// non-blank.
			boolean isMigrationDone=false;
			boolean isLoggedIn=SettingsManager.getInstance().getBoolean("USER_LOGGED_IN",false);
			Logger.log(Log.DEBUG,"MasterDatabase","isLoggedIn :"+isLoggedIn);
			// Nothing happens for a logged-out user or when no current user is stored.
			if(isLoggedIn){
				UtterUser utterUser=UserSessionManager.getInstance().getCurrentUser();
				if(utterUser!=null){
					Logger.log(Log.DEBUG,"MasterDatabase","user is set");
					if(StringUtils.isEmpty(utterUser.getContactNo())){
						Logger.log(Log.DEBUG,"MasterDatabase","user contact num not set");
						GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(UtterApp.appContext);
						if (googleSignInAccount != null) {
							String googleId=SettingsManager.getInstance().getString("LOGGED_USER_GOOGLE_ID","");
							Logger.log(Log.DEBUG,"MasterDatabase","GID :"+googleId);
							LoginController.getInstance().setLoginMethod("google_login");
							LoginController.getInstance().saveLoginId(googleId);
							isMigrationDone=true;
						}else if(StringUtils.isNotBlank(SettingsManager.getInstance().getString("LOGGED_USER_FACEBOOK_ID",""))){
							String fbId=SettingsManager.getInstance().getString("LOGGED_USER_FACEBOOK_ID","");
							Logger.log(Log.DEBUG,"MasterDatabase","FID :"+fbId);
							LoginController.getInstance().setLoginMethod("facebook_login");
							LoginController.getInstance().saveLoginId(fbId);
							isMigrationDone=true;
						}
					}else{
						Logger.log(Log.DEBUG,"MasterDatabase","user contact num set");
						String contactNo=SettingsManager.getInstance().getString("USER_CONTACT_NO","");
						if(StringUtils.isNotBlank(contactNo)) {
							Logger.log(Log.DEBUG, "MasterDatabase", "USER_CONTACT_NO present");
							LoginController.getInstance().setLoginMethod("otp_phone_number");
							LoginController.getInstance().saveLoginId(contactNo);
							isMigrationDone = true;
						}
					}
					Logger.log(Log.DEBUG,"MasterDatabase","isMigrationDone :"+isMigrationDone);
					// The three old keys are removed only after a login id was saved; if no branch
					// matched, they are left in place.
					if(isMigrationDone){
						SettingsManager.getInstance().remove("LOGGED_USER_GOOGLE_ID");
						SettingsManager.getInstance().remove("LOGGED_USER_FACEBOOK_ID");
						SettingsManager.getInstance().remove("USER_CONTACT_NO");
						Logger.log(Log.DEBUG,"MasterDatabase","LM :"+LoginController.getInstance().getLoginMethod());
						Logger.log(Log.DEBUG,"MasterDatabase","LID :"+LoginController.getInstance().getLoginId());
					}
				}
			}
		}

		/**
		 * Newly added merging to table entities
		 * 1. session table -> trendId added
		 * @param database
		 */
		private void migrateForReportsBotsSession(final SQLiteDatabase database) {
			// Adds the reports, bot conversation, bot script, score and media tables, plus the
			// session trendId column, inside one transaction.
			try {
				database.beginTransaction();

				// Add new tables for reports and bot session.
				database.execSQL("CREATE TABLE IF NOT EXISTS user_reports ( " +
						"userName TEXT  , " +
								"sessionId long  , " +
								"sessionType INTEGER  , " +
								"reportTS long  , " +
								"topicId INTEGER  , " +
								"rightCount INTEGER  DEFAULT 0 , " +
								"wrongCount INTEGER  DEFAULT 0 , " +
								"rightCountNormalized REAL  DEFAULT 0 , " +
								" UNIQUE  (userName , sessionId));"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS bot_chat_conversation ( " +
						"_uniqueRowId integer primary key autoincrement  , " +
								"id INTEGER  , " +
								"text INTEGER  , " +
								"bubbleFrom TEXT  , " +
								"fileId TEXT  , " +
								"sessionId INTEGER  , " +
								"timeStamp TEXT  , " +
								"responseType INTEGER  , " +
								"score INTEGER  , " +
								"mediaUrl TEXT  , " +
								"nextBubbleId INTEGER  , " +
								"nextFileName TEXT  , " +
								"answerType INTEGER  , " +
								"isEntryPointForNewBot INTEGER  , " +
								"isEntryPointForNewTest INTEGER  , " +
								"audioDownloadState INTEGER  , " +
								"tag TEXT  , " +
								"thumbnail TEXT  , " +
								"youtubeID TEXT );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS user_bot_script ( " +
						"_id integer primary key autoincrement  , " +
								"sessionId INTEGER  , " +
								"userName TEXT  , " +
								"scriptName TEXT  , " +
								"topicId INTEGER  , " +
								"progressStatus INTEGER  , " +
								"botStartedTimeStamp INTEGER  , " +
								"botCompletionTimeStamp INTEGER  , " +
								"resetsCount INTEGER  , " +
								"resumableBubbles TEXT  , " +
								"filesDownloaded TEXT );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS bot_script_scores ( " +
						"_id integer primary key autoincrement  , " +
								"sessionId INTEGER  , " +
								"score INTEGER  , " +
								"correctAnswersCount INTEGER  , " +
								"wrongAnswersCount INTEGER  , " +
								"testSpecificScore INTEGER  , " +
								"isTestOngoing INTEGER  , " +
								"isTestSpecificScoringOn INTEGER  , " +
								"maxTestCount INTEGER  , " +
								"testCount INTEGER  , " +
								"scoreBasedNextBubblesId TEXT );"
				);

				database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_media ( " +
						"_id integer primary key autoincrement  , " +
								"downloadID INTEGER  , " +
								"fileName TEXT  , " +
								"mediaPath TEXT  , " +
								"mediaType INTEGER  , " +
								"mediaDownloadState INTEGER );"
				);

				// Existing session rows receive 0 as trendId. Failure, including a missing session
				// table, is logged inside addColumn.
				addColumn( database, "session", "trendId", " INTEGER ", "0");

				try {
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateForReportsBotsSession : "+"Error:"+e.getMessage());
			}
		}

		/**
		 * Rebuilds user_subscription_status inside one transaction: rename it to a backup, create
		 * the new shape, copy the rows across, then drop the backup.
		 */
		private void migrateUserSubscriptionStatus(final SQLiteDatabase database) {
			try {
				database.beginTransaction();
				database.execSQL( "ALTER TABLE user_subscription_status RENAME TO user_subscription_status_backup;" );
				database.execSQL( "CREATE TABLE IF NOT EXISTS user_subscription_status ( name TEXT  NOT NULL  UNIQUE  , " +
						"isTriedForFirstSession INTEGER  , isPlanExpired INTEGER  , " +
						"planResponseString TEXT  , " +
						"isFreeSessionsInfoSeen INTEGER );" );
				database.execSQL( "INSERT INTO user_subscription_status" +
						" SELECT name , isFreeSessionsInfoSeen , isTriedForFirstSession , isPlanExpired , planResponseString FROM user_subscription_status_backup ;" );
				database.execSQL( "DROP TABLE user_subscription_status_backup ;" );
				try {
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					database.endTransaction();
				}
			}catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateUserSubscriptionStatus : "+"Error:"+e.getMessage());
			}
		}

		/**
		 * This migration is done for two scopes 1. fromId and TO ID in chat_conversation_table
		 * 2. user_subscription_status table.
		 *
		 * @param database
		 */
		private void migrateUserSubscriptionStatusAndSessionManagement(final SQLiteDatabase database) {
			// Adds sender and receiver id columns to both chat tables. It then rebuilds
			// user_subscription_status without isFreeSessionsInfoSeen and adds that column back
			// with default 1, so every copied row reads 1.
			try {
				database.beginTransaction();
				addColumn(database,"chat_conversation", "fromId", " TEXT ", "");
				addColumn(database,"chat_conversation", "toId", " TEXT ", "");
				addColumn(database,"chat_conversation_action", "fromId", " TEXT ", "");
				addColumn(database,"chat_conversation_action", "toId", " TEXT ", "");

				database.execSQL( "ALTER TABLE user_subscription_status RENAME TO user_subscription_status_backup;" );
				database.execSQL( "CREATE TABLE IF NOT EXISTS user_subscription_status ( name TEXT  NOT NULL  UNIQUE  , " +
						"isTriedForFirstSession INTEGER  , isPlanExpired INTEGER  , " +
						"planResponseString TEXT );" );
				// The INSERT has no column list, so values land by position; the SELECT order
				// lines up with the new table's four columns.
				database.execSQL( "INSERT INTO user_subscription_status SELECT name , isTriedForFirstSession , isPlanExpired , planResponseString FROM user_subscription_status_backup ;" );
				database.execSQL( "DROP TABLE user_subscription_status_backup ;" );
				addColumn(database,"user_subscription_status", "isFreeSessionsInfoSeen",
						" INTEGER ", "1");
				try {
					database.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			}catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateUserSubscriptionStatusAndSessionManagement : "+"Error:"+e.getMessage());
			}
		}

		/**
		 * Rebuilds the user table so each row passes again through UserDao's cursor-to-values
		 * conversion into a fresh table keyed on jid. It then lowercases the id and name columns
		 * of session; those final updates have no try around them.
		 */
		private void migrateUserTableForUpperCase(final SQLiteDatabase database) {
			/* renaming already existing table*/
			try {
				// The rename and the create each have their own try, so a failure in either is
				// logged and the copy is still attempted.
				database.execSQL("ALTER TABLE user RENAME TO tempUser");
				Logger.log(Log.DEBUG,"MasterDatabase","migrateUserTableForUpperCase : "+"Original table renamed : ");
			} catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateUserTableForUpperCase : "+"Original table rename failed:"+e.getMessage());
			}

			/* creating table again to overcome the case of upperCase data*/
			try {
				database.execSQL( "CREATE TABLE user (" +
						"jid TEXT PRIMARY KEY, " +
						"name TEXT, " +
						"fullName TEXT, " +
						"presence NUMERIC, " +
						"email TEXT, " +
						"role TEXT, " +
						"statusMessage TEXT, " +
						"contactNo TEXT, " +
						"rating NUMERIC, " +
						"isProfileFetched NUMERIC, " +
						"profilePicPath TEXT);" );
				Logger.log(Log.DEBUG,"MasterDatabase","migrateUserTableForUpperCase : "+"Created new table : ");
			} catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","migrateUserTableForUpperCase : "+"Created new table failed :"+e.getMessage());
			}
			/* copying data from old table*/
			int numRowsMigrated = 0;
			Cursor cursor;
			// Outside any try. If tempUser does not exist this throws to the caller, and onCreate
			// catches and prints it.
			cursor = database.rawQuery("SELECT * FROM tempUser", null);
			if (cursor!=null) {
				// moveToFirst comes before the count check so the do-while starts on the first
				// row; an empty table skips the loop and only closes the cursor.
				cursor.moveToFirst();
				if (cursor.getCount()>0) {
					Logger.log(Log.DEBUG, "MasterDatabase", "old table rows : " + cursor.getCount());
					do {
						try {
							// SQLiteDatabase.insert returns -1 instead of throwing on a constraint
							// failure such as a repeated jid primary key, so such rows are just
							// not counted. Other exceptions are logged per row and the loop moves
							// on.
							long val = database.insert("user", null, UserDao.toContentValues(UserDao.userFromCursor(cursor)));
							if (val != -1) {
								numRowsMigrated++;
							}
						}catch (Exception e){
							Logger.log(Log.DEBUG,"MasterDatabase","UpperCase user kicked ! : ");
						}
					} while (cursor.moveToNext());
					Logger.log(Log.DEBUG,"MasterDatabase","new table rows added : "+numRowsMigrated);
				}
				cursor.close();
			}
			/* deleting old table */
			try {
				database.execSQL("DROP TABLE tempUser");
				Logger.log(Log.ERROR,"MasterDatabase","Dropping temp table succeeded :");
			} catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","Dropping temp table failed  :"+e.getMessage());
			}

			/* changing row values in session to lowercase */
			database.execSQL("UPDATE session set tutor_id = lower(tutor_id);");
			database.execSQL("UPDATE session set tutorName = lower(tutorName);");
			database.execSQL("UPDATE session set student_id = lower(student_id);");
			database.execSQL("UPDATE session set studentName = lower(studentName);");

		}

		/**
		 * Builds every table in its latest shape with IF NOT EXISTS, so running it on a database
		 * that already has them changes nothing; onUpgrade relies on this by calling it first. It
		 * then loads countries from the bundled script and, for one version code only, rebuilds
		 * the user table.
		 */
		@Override
		public void onCreate(SQLiteDatabase database) {
			Logger.log(Log.DEBUG, "MasterDatabase", "DatabaseHelper.onCreate");
			database.execSQL( "CREATE TABLE IF NOT EXISTS setting ( " +
					"settings_key TEXT  PRIMARY KEY  , " +
					"settings_value TEXT );" );

			database.execSQL("CREATE TABLE IF NOT EXISTS connectivity_log ( " +
					"_id integer primary key autoincrement  , " +
					"ts INTEGER  , " +
					"conn_medium INTEGER  , " +
					"conn_type INTEGER  , " +
					"conn_status INTEGER );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS user_subscription_status ( " +
					"name TEXT  NOT NULL  UNIQUE  , " +
					"isTriedForFirstSession INTEGER  , " +
					"isPlanExpired INTEGER  , " +
					"planResponseString TEXT  , " +
					"isFreeSessionsInfoSeen INTEGER );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS user_reports ( " +
					"userName TEXT  , " +
					"sessionId long  , " +
					"sessionType INTEGER  , " +
					"reportTS long  , " +
					"topicId INTEGER  , " +
					"rightCount INTEGER  DEFAULT 0 , " +
					"wrongCount INTEGER  DEFAULT 0 , " +
					"rightCountNormalized REAL  DEFAULT 0 , " +
					" UNIQUE  (userName , sessionId));"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS bot_chat_conversation ( " +
					"_uniqueRowId integer primary key autoincrement  , " +
					"id INTEGER  , " +
					"text INTEGER  , " +
					"bubbleFrom TEXT  , " +
					"fileId TEXT  , " +
					"sessionId INTEGER  , " +
					"timeStamp TEXT  , " +
					"responseType INTEGER  , " +
					"score INTEGER  , " +
					"mediaUrl TEXT  , " +
					"nextBubbleId INTEGER  , " +
					"nextFileName TEXT  , " +
					"answerType INTEGER  , " +
					"isEntryPointForNewBot INTEGER  , " +
					"isEntryPointForNewTest INTEGER  , " +
					"audioDownloadState INTEGER  , " +
					"tag TEXT  , " +
					"thumbnail TEXT  , " +
					"youtubeID TEXT );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS user_bot_script ( " +
					"_id integer primary key autoincrement  , " +
					"sessionId INTEGER  , " +
					"userName TEXT  , " +
					"scriptName TEXT  , " +
					"topicId INTEGER  , " +
					"progressStatus INTEGER  , " +
					"botStartedTimeStamp INTEGER  , " +
					"botCompletionTimeStamp INTEGER  , " +
					"resetsCount INTEGER  , " +
					"resumableBubbles TEXT  , " +
					"filesDownloaded TEXT );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS bot_script_scores ( " +
					"_id integer primary key autoincrement  , " +
					"sessionId INTEGER  , " +
					"score INTEGER  , " +
					"correctAnswersCount INTEGER  , " +
					"wrongAnswersCount INTEGER  , " +
					"testSpecificScore INTEGER  , " +
					"isTestOngoing INTEGER  , " +
					"isTestSpecificScoringOn INTEGER  , " +
					"maxTestCount INTEGER  , " +
					"testCount INTEGER  , " +
					"scoreBasedNextBubblesId TEXT );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_media ( " +
					"_id integer primary key autoincrement  , " +
					"downloadID INTEGER  , " +
					"fileName TEXT  , " +
					"mediaPath TEXT  , " +
					"mediaType INTEGER  , " +
					"mediaDownloadState INTEGER );"
			);

			database.execSQL( "CREATE TABLE IF NOT EXISTS catalogue ( " +
					"catalogueId INTEGER  PRIMARY KEY  , " +
					"catalogueType INTEGER  , " +
					"catalogueName TEXT  , " +
					"catalogueDescription TEXT  , " +
					"isPremiumCatalogue INTEGER  , " +
					"isCoupon INTEGER  , " +
					"imageURL TEXT  , " +
					"thumbnailURL TEXT  , " +
					"logoURL TEXT  , " +
					"categoryViewId INTEGER  , " +
					"isAllPaid INTEGER  , " +
					"isCatalogueSubscription INTEGER  , " +
					"sortKey INTEGER  DEFAULT 0 , " +
					"isAutoBotDownload INTEGER  DEFAULT 0 , " +
					"isBotsFetchListRequired INTEGER  DEFAULT 0 , " +
					"unlockExpertBotCount INTEGER  DEFAULT 1);" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS category ( " +
					"categoryId INTEGER  PRIMARY KEY  , " +
					"categoryName TEXT  , " +
					"categoryDescription TEXT  , " +
					"catalogueId INTEGER  , " +
					"sortKey INTEGER  DEFAULT 0 , " +
					" FOREIGN KEY (catalogueId) REFERENCES catalogue(catalogueId) ON DELETE CASCADE );" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS product ( " +
					"productId INTEGER  PRIMARY KEY  , " +
					"catalogueId INTEGER  , " + // Catalogue
					"categoryId INTEGER  , " + // Category
					"productName TEXT  , " + // ProductName
					"productOverview TEXT  , " + // Overview
					"imageURL TEXT  , " + // ImageURL
					"thumbnailURL TEXT  , " + // ImageURL thumbnail
					"logoURL TEXT  , " + // LogoURL
					"isCertified INTEGER  , " + // isCertified
					"isNew INTEGER  , " + // isNew
					"isOneTapItem INTEGER  , " + // isOneTapItem
					"productTopicCount INTEGER  , " + // Product topic count
					"sortKey INTEGER  DEFAULT 0 , " +
					"productStatus INTEGER  , " + // Product status
					" FOREIGN KEY (categoryId) REFERENCES category(categoryId) ON DELETE CASCADE );" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS chapter ( " +
					"chapterId INTEGER  , " +   // Chapter ID
					"catalogueId INTEGER  , " + // CatalogueId
					"categoryId INTEGER  , " + // Category ID
					"productId INTEGER  , " + // Product ID
					"chapterName TEXT  , " + // Chapter Name
					"sortKey INTEGER  DEFAULT 0 , " +
					" PRIMARY KEY (chapterId , productId) , " +
					" FOREIGN KEY (productId) REFERENCES product(productId) ON DELETE CASCADE );" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS topic ( " +
					"trendId INTEGER  PRIMARY KEY  , " +
					"catalogueId INTEGER  , " +
					"categoryId INTEGER  , " +
					"productId INTEGER  , " +
					"chapterId INTEGER  , " +
					"botFileName TEXT  , " + // Bot file name
					"isLockedTrend INTEGER  , " + // isLockedTrend
					"isLearnBot INTEGER  , " + // isLearnBot
					"isTestBot INTEGER  , " + // isTestBot
					"isSeparator INTEGER  , " + // IsSeperator
					"topic TEXT  , " + // Topic name
					"sortKey INTEGER  DEFAULT 0 , " +
					"isExpertEnabled INTEGER  DEFAULT 1 , " + // is Expert Chat Enabled
					" FOREIGN KEY (chapterId) REFERENCES chapter(chapterId) ON DELETE CASCADE );" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS user_catalogue ( " +
					"userName TEXT  , " +
					"catalogueId INTEGER  , " +
					"isCatalogueLocked INTEGER  DEFAULT 1 , " +
					" UNIQUE  (userName , catalogueId) );" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS user_explore_journey_catalogue ( " +
					"userName TEXT  , " +
					"exploreCatalogueId INTEGER  , " +
					"journeyCatalogueId INTEGER  , " +
					"progress INTEGER  , " +
					"topicCount INTEGER  , " +
					"isJourneyFetched INTEGER  , " +
					" UNIQUE  (userName , exploreCatalogueId , journeyCatalogueId));" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS catalogue_configs ( " +
					"catalogueId INTEGER  PRIMARY KEY  , " +
					"catalogueUpdateTS INTEGER  , " +
					"isExpertChatEnabled INTEGER  , " +
					"isUtterLiveChatEnabled INTEGER  , " +
					"isShareDialogEnabled INTEGER  , " +
					"isUtterNotificationsEnabled INTEGER  , " +
					"isTranslationEnabled INTEGER  , " +
					"isMeaningEnabled INTEGER  , " +
					"isJourneyEnabled INTEGER  , " +
					"isCertified INTEGER  , " +
					"isSequentialUnlocking INTEGER  , " +
					"isAdMobsEnabled INTEGER );" );

			database.execSQL("CREATE TABLE IF NOT EXISTS plan ( " +
					"planId INTEGER  PRIMARY KEY  , " +
					"planName TEXT  , " +
					"planDescription TEXT  , " +
					"planValidity INTEGER  , " +
					"planAmount REAL  , " +
					"noOfLiveSessions INTEGER  , " +
					"planTypeId INTEGER  , " +
					"skuId TEXT  , " +
					"promotionalPlanAmount REAL  , " +
					"noOfBotSessions INTEGER  , " +
					"fortumoConfigId INTEGER  , " +
					"offer TEXT  , " +
					"summary TEXT  , " +
					"sortKey INTEGER  DEFAULT 0);"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( " +
					"userName TEXT  NOT NULL  , " +
					"planId INTEGER  NOT NULL  , " +
					"subscriptionStartTs long  , " +
					"subscriptionExipryTs long  , " +
					"completedLiveSessionCount INTEGER  , " +
					"userPlanSubscriptionStatus INTEGER  , " +
					"catalogueId INTEGER  , " +
					"categoryId INTEGER  , " +
					"productId INTEGER  , " +
					"completedBotSessionCount INTEGER  , " +
					"isSubscription INTEGER  DEFAULT 0 , " +
					"planTypeId INTEGER  , " +
					" UNIQUE  (userName , productId , planId));"
			);

			database.execSQL( "CREATE TABLE IF NOT EXISTS product_plan_mapping ( " +
					"planId INTEGER  , " +
					"productId INTEGER  , " +
					"isAvailable INTEGER  DEFAULT 0 , " +
					" UNIQUE  (productId , planId));" );

			database.execSQL( "CREATE TABLE IF NOT EXISTS user_prefs ( name TEXT  NOT NULL  UNIQUE  , " +
					"isFreeSessionsInfoSeen INTEGER  , " +
					"catalogueDataTS long  DEFAULT 0 , " +
					"translationLanguagePos INTEGER  DEFAULT -1 , " +
					"translationLanguageCode TEXT  , " +
					"isDefaultTranslationLanguageSet INTEGER  , " +
					"isUserCatalogueSubscription INTEGER  , " +
					"isExpertChatEnabled INTEGER  , " +
					"isUtterLiveChatEnabled INTEGER  DEFAULT 0 , " +
					"isPaidUser INTEGER  DEFAULT 0 , " +
					"isPaidUserEver INTEGER  DEFAULT 0 , " +
					"isUtterNotificationsEnabled INTEGER  DEFAULT 0 , " +
					"showShareDialog INTEGER  DEFAULT 0 , " +
					"postPaymentBotCount INTEGER  DEFAULT 0 , " +
					"isShareDialogEnabled INTEGER  DEFAULT 0 , " +
					"isLiveChatHistoryAvailable INTEGER  DEFAULT 0 );" );

			database.execSQL("CREATE TABLE IF NOT EXISTS device_progress_tracker_response ( " +
					"userName TEXT  , " +
					"topicId INTEGER  , " +
					"progressStatus INTEGER  , " +
					"topicCount INTEGER  , " +
					"catalogueId INTEGER  , " +
					"categoryId INTEGER  , " +
					"productId INTEGER  , " +
					"sessionId long  , " +
					" UNIQUE (userName , topicId , catalogueId , categoryId , productId));"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS payment_history  ( " +
					"userName TEXT  , " +
					"planId INTEGER  , " +
					"paymentMethodId INTEGER  , " +
					"transactionId TEXT  , " +
					"amount REAL  , " +
					"currencyCode TEXT  , " +
					"orderId TEXT  NOT NULL  UNIQUE  , " +
					"paymentMode TEXT  , " +
					"paymentTS long  , " +
					"paymentStatus TEXT  , " +
					"paymentStatusCode INTEGER  , " +
					"slingTxnId TEXT  , " +
					"catalogueId INTEGER  , " +
					"categoryId INTEGER  , " +
					"productId INTEGER );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS country ( " +
					"isoCode char(2)  PRIMARY KEY  NOT NULL  , " +
					"name TEXT  NOT NULL  , " +
					"callingCode TEXT  NOT NULL  , " +
					"mobileNumberFormat TEXT  , " +
					"currencySymbol TEXT  NOT NULL );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_scripts ( " +
					"_id integer primary key autoincrement  , " +
					"downloadID INTEGER  , " +
					"scriptName TEXT  , " +
					"downloadState TEXT  , " +
					"reDownloadRequired INTEGER );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS language_code ( " +
					"_id integer primary key autoincrement  , " +
					"languageCode TEXT  , " +
					"language TEXT  , " +
					"isoCode TEXT );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS fortumo_config ( " +
					"fortumoConfigId INTEGER  PRIMARY KEY  , " +
					"serviceId TEXT  , " +
					"appSecret TEXT  , " +
					"productName TEXT );"
			);

			database.execSQL( "CREATE TABLE IF NOT EXISTS user_product_progress ( " +
					"userName TEXT  , " +
					"productId INTEGER  , " +
					"categoryId INTEGER  , " +
					"catalogueId INTEGER  , " +
					"progress INTEGER  , " +
					"timeStamp long  DEFAULT 0 , " +
					" UNIQUE  (userName , productId , categoryId , catalogueId));" );

			// Bot package download status
			database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( " +
					"_id integer primary key autoincrement  , " +
					"downloadID INTEGER  DEFAULT -1 , " +
					"packageName TEXT  , " +
					"downloadState TEXT  , " +
					"reDownloadRequired INTEGER  , " +
					"fileType INTEGER );"
			);

			database.execSQL("CREATE TABLE IF NOT EXISTS sync_request ( " +
					"timeStamp TEXT  , " +
					"userName TEXT  , " +
					"url TEXT  , " +
					"requestMethod TEXT  , " +
					"requestPayload TEXT  , " +
					"requestHeaderMap TEXT  , " +
					"requestCode TEXT  , " +
					"isResponseLogged TEXT );"
			);

			// Runs on every onCreate call, including the one at the start of each onUpgrade.
			// Script failures are logged and do not stop table creation.
			try {
				Logger.log(Log.DEBUG, "MasterDatabase", "Number of countries inserted : " +
						MasterDatabase.executeScriptResource( database, R.raw.table_country_insert_queries));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Logger.log(Log.ERROR,"MasterDatabase","DatabaseHelper:onCreate : "+"Error:"+e.getMessage());
			}

			// Version 14 recreates the user table with lower-case ids.
			try {
				// Only the build whose version code is 14 runs this rebuild here.
				if (UtterApp.getVersionCode() == 14) {
					migrateUserTableForUpperCase(database);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The helper calls this when the stored version is lower than the code version. It runs
		 * onCreate first, then makes one switch pass per version from oldversion + 1 to newversion
		 * inclusive.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase database, int oldversion, int newversion) {	
			
			Logger.log(Log.DEBUG, "MasterDatabase", "DatabaseHelper.onUpgrade");
			// Because missing tables are created first in their newest shape, later steps that add
			// a column onCreate already defines fail inside addColumn and are only logged.
			onCreate(database);

			// Example: stored 180 and app 185 visits 181, 182, 183, 184 and 185. Cases 181, 183
			// and 185 do work and the others fall to default, so each build's changes apply in
			// ascending order no matter how many releases were skipped.
			int version=oldversion+1;

			while(version<=newversion){

				switch (version){

					case 18:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_8_3");
						// Same statements onCreate just ran, so both creates are no-ops on this
						// path.
						database.execSQL("CREATE TABLE IF NOT EXISTS setting ( " +
								"settings_key TEXT  PRIMARY KEY  , " +
								"settings_value TEXT );" );

						database.execSQL("CREATE TABLE IF NOT EXISTS connectivity_log ( " +
								"_id integer primary key autoincrement  , " +
								"ts INTEGER  , " +
								"conn_medium INTEGER  , " +
								"conn_type INTEGER  , " +
								"conn_status INTEGER );"
						);

						// A null default makes addColumn emit DEFAULT null for the new column.
						addColumn(database, "chat_conversation", "mediaResourcePath", " TEXT ", null);

						PreferenceManager.getDefaultSharedPreferences(UtterApp.appContext).edit().clear();

						// Both folder deletions use paths under the current app directory.
						FileUtils.deleteRecursively(StoragePaths.getAppDir()+File.separator+"Sling Crash_Logs");
						FileUtils.deleteRecursively(StoragePaths.getAppDir()+File.separator+"Logs");
						break;

					case 19:
						FileUtils.deleteRecursively(StoragePaths.getAppDir()+File.separator+"Logs");
						FileUtils.deleteRecursively(StoragePaths.getAppDir()+File.separator+"Network_Logs");
						break;

					case 20:
						// Clear .DS_Store files from the collection images
						String collectionImagesDir = StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator+"images";
						// Only files with this exact name are removed; the images themselves stay.
						FileUtils.deleteFilesNamed(collectionImagesDir, ".DS_Store");
						break;

					case 23:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_0_3");
						database.execSQL("CREATE TABLE IF NOT EXISTS user_subscription_status ( " +
								"name TEXT  NOT NULL  UNIQUE  , " +
								"isTriedForFirstSession INTEGER  , " +
								"isPlanExpired INTEGER  , " +
								"planResponseString TEXT  , " +
								"isFreeSessionsInfoSeen INTEGER );"
						);

						// Deferred so the profile-picture removal runs after the upgrade has
						// returned.
						new BackgroundHandler().postDelayed(new Runnable(){
							@Override
							public void run(){
								LoginController.getInstance().removeLocalProfilePictures();
							}
						}, 3000);

						break;
					// Versions 25 to 27 share one step. The loop visits each of them, so an
					// upgrade spanning all three runs migrateUserSubscriptionStatus up to three
					// times.
					case 25:
					case 26:
					case 27:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_4 and S_A_R_0_9_9_4_2");
						migrateUserSubscriptionStatus(database);
						break;
					case 28:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_5_1");
						// Existing user rows receive the string default IN as their country ISO
						// code.
						addColumn(database, "user", "countryISOCode", " TEXT ", "IN");
						break;
					case 34:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_7");

						// The downloaded collection and its downloaded flags are reset

						migrateCollectionImages(database);

						break;
					case 36:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_8");
						migrateUserSubscriptionStatusAndSessionManagement(database);
						break;
					case 37:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_9_9_9");
						migrateForReportsBotsSession(database);
						break;

					// As with 25 to 27, an upgrade passing both 46 and 48 runs
					// migrateForCatalogues twice; its statements use IF NOT EXISTS and logged
					// column adds.
					case 46:
					case 48:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_0_0 & S_A_R_1_0_0_2");
						migrateForCatalogues(database);
						break;
					case 51:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_0_5");
						migrateCountries(database);
						break;

					case 54:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_0_8");

						// Product wise user progress tracking table
						database.execSQL( "CREATE TABLE IF NOT EXISTS user_product_progress ( " +
								"userName TEXT  , " +
								"productId INTEGER  , " +
								"categoryId INTEGER  , " +
								"catalogueId INTEGER  , " +
								"progress INTEGER  , " +
								"timeStamp long  DEFAULT 0 , " +
								" UNIQUE  (userName , productId , categoryId , catalogueId));" );
						break;

					case 58:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_0_12");
						// Existing rows receive 0, and the column already exists when onCreate
						// built user_prefs.
						addColumn(database, "user_prefs", "isDefaultTranslationLanguageSet", " INTEGER ", "0");

						break;

					case 66:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_0_20");
						// Case 68 adds the same thumbnail column again with an empty default. On a
						// path through both steps, the second add fails on the existing column and
						// is only logged.
						addColumn(database, "bot_chat_conversation", "thumbnail", " TEXT ", null);
						break;

					// Catalogue related migrations
					case 68:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_0");

						addColumn(database, "user", "displayName", " TEXT ", "");

						// Add product topic count
						addColumn(database, "product", "productTopicCount", " INTEGER ", "0");

						// Add is catalogue subscribed flag.
						addColumn(database, "catalogue", "isCatalogueSubscription", " INTEGER ", "0");

						addColumn(database, "bot_chat_conversation", "thumbnail", " TEXT ", "");

						break;

					case 73:
						// Existing plan rows receive an empty offer string.
						addColumn(database, "plan", "offer", " TEXT ", "");
						break;
					case 74:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_6");
						migrateUserPrefsSubscription(database);
						break;
					case 79:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_11");
						// Existing user_prefs rows receive 0 for isExpertChatEnabled.
						addColumn(database, "user_prefs", "isExpertChatEnabled", " INTEGER ", "0");
						break;
					case 80:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_12");
						migrateForCatalogSorting(database);
						break;
					case 92:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_14");
						// Plan and payment history tables are altered in one transaction.
						try {
							database.beginTransaction();
							// Alter plan table
							PlanDao.migrate(database);
							// Alter payment History table
							PaymentHistoryDao.migrateAmountToDouble(database);
							// Reached only if both Dao migrations return normally. Otherwise
							// endTransaction rolls back both, so the plan and payment tables never
							// end up half changed.
							database.setTransactionSuccessful();
						} catch (Exception e) {
							Logger.log(Log.ERROR, "MasterDatabase", "Transaction failed : " + e.getMessage());
							e.printStackTrace();
						} finally {
							database.endTransaction();
						}

						// Signs out after a delay.
						BackgroundHandler backgroundHandler = new BackgroundHandler();
						// The sign-out runs after the delay, outside the upgrade, and its failure
						// is only logged.
						backgroundHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									LoginController.getInstance().signOut();
								} catch (Exception e) {
									Logger.log(Log.ERROR,"MasterDatabase","migrate For S_A_R_1_0_1_14 : "+"Error:"+e.getMessage());
								}
							}
						}, 1000);
						break;
					case 97:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_18");

						try {
							database.beginTransaction();
							// Same single-transaction pattern as case 92: the language migration
							// commits only if it returns without throwing.
							UserPrefsData.migrateForTranslationLanguage(database);
							database.setTransactionSuccessful();
						} catch (Exception e) {
							Logger.log(Log.ERROR, "MasterDatabase", "Transaction failed : " + e.getMessage());
							e.printStackTrace();
						} finally {
							database.endTransaction();
						}

						// Updates the translation language codes after a delay.
						BackgroundHandler backgroundHandler2 = new BackgroundHandler();
						backgroundHandler2.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									// Runs after the delay on the same captured handle, outside
									// the transaction above.
									UserPrefsData.updateTranslationLanguageCodes(database);
								} catch (Exception e) {
									Logger.log(Log.ERROR,"MasterDatabase","migrate For S_A_R_1_0_1_18 : "+"Error:"+e.getMessage());
								}
							}
						}, 1000);
						break;

					case 108:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_23");
						addColumn(database, "bot_chat_conversation", "youtubeID", " TEXT ", "");
						// The no-argument android.os.Handler constructor binds to the Looper of
						// the thread running onUpgrade, so that thread must have one. The fetch is
						// skipped when no user name is stored.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								String userName = UserSessionManager.getInstance().getUserName();
								if(StringUtils.isNotBlank(userName)){
									PaymentController.getInstance().fetchPaymentConfig(userName);
									Logger.log(Log.DEBUG, "MasterDatabase", "Pulling new Payment Configuration");
								}
							}
						}, 2000);
						break;

					case 114:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_28");
						// The table name has a trailing space, which SQL ignores.
						addColumn(database, "user_plan_subscription ", "isSubscription", " INTEGER ", "0");
						// Runs right after the column add, in the same upgrade pass, on the same
						// handle.
						CountryDao.migrateIndiaNumberFormat(database);
						break;

					case 116:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_1_0_1_30");
						// The settings table change is delegated whole to SettingsDao on this
						// handle.
						SettingsDao.migrateSettingsTable(database);
						break;

					case 127:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_36");
						addColumn(database, "topic", "isExpertEnabled", " INTEGER ", "1");
						// Follows the topic column add; both act on this handle before the file
						// steps below.
						UserDao.migrateUserTable(database);
						try {
							// Storage move: the current app directory is deleted, the old external
							// directory is passed to FileUtils.renameFile with the name Utter, and
							// any app-dir file whose name contains _Logs.txt is moved into Logs.
							// All of this sits in one try, so a failure skips the remaining file
							// steps but not the sign-out scheduled below.
							String oldAppDirPath = Environment.getExternalStorageDirectory().toString() + File.separator
									+ "Sling App";
							FileUtils.deleteRecursively(StoragePaths.getAppDir());
							FileUtils.renameFile(oldAppDirPath, "Utter");
							// Move log files of the app dir into the Logs folder
							File appDir = new File(StoragePaths.getAppDir());
							// The length check means the loop only runs for a non-empty directory.
							if (appDir.isDirectory() && appDir.list().length > 0) {
								String[] fileNames = appDir.list();
								for (int i = 0; i < fileNames.length; i++) {
									String fileName = fileNames[i];
									if (fileName.contains("_Logs.txt")) {
										FileUtils.moveToDirectory(StoragePaths.getAppDir() + File.separator + fileName, "Logs");
									}
								}
							}
						} catch (Exception e) {
							Logger.log(Log.ERROR, "MasterDatabase",
									"upgrading to U_A_R_1_0_1_36 : File structure migration failed");
						}
						// Scheduled whatever the outcome of the file steps; a sign-out failure is
						// only logged.
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									LoginController.getInstance().signOut();
								} catch (Exception e) {
									Logger.log(Log.ERROR,"MasterDatabase","migrate For U_A_R_1_0_1_36 : "+"Error:"+e.getMessage());
								}
							}
						}, 100);
						break;

					case 130:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_39");
						// The reports migration runs before the bot-package tables and flags are
						// added.
						UserReportsDao.migrate(database);
						// Also moves existing script files into the bot scripts folder; see
						// createBotPackageTable.
						MasterDatabase.createBotPackageTables(database);
						break;

					case 131:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_41");
						try {
							database.beginTransaction();
							// The transaction is marked successful only if normalizeRightCounts
							// returns.
							UserReportsDao.normalizeRightCounts(database);
							try {
								database.setTransactionSuccessful();
							} catch (Exception e) {
								Logger.log(Log.ERROR, "MasterDatabase", "upgrading to U_A_R_1_0_1_41 " + e.getMessage());
							} finally {
								database.endTransaction();
							}
						} catch (Exception e) {
							Logger.log(Log.ERROR, "MasterDatabase", "upgrading to U_A_R_1_0_1_41 " + e.getMessage());
						}
						break;

					case 133:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_44");
						addColumn(database, "user_product_progress", "timeStamp", " long ", "0");
						break;

					case 135:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_46");
						// Existing catalogue rows receive 1 as unlockExpertBotCount.
						addColumn(database, "catalogue", "unlockExpertBotCount", " INTEGER ", "1");
						break;

					case 138:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_49");
						// Clears plans and the product-plan mapping, then drops and recreates
						// user_plan_subscription. Every stored plan, mapping and subscription row
						// is removed before the new columns are added.
						PlanDao.deleteAllPlans(database);
						ProductPlanMappingDao.deleteTable(database);
						dropTable("user_plan_subscription ", database);
						database.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( " +
								"userName TEXT  NOT NULL  , " +
								"planId INTEGER  NOT NULL  , " +
								"subscriptionStartTs long  , " +
								"subscriptionExipryTs long  , " +
								"completedLiveSessionCount INTEGER  , " +
								"userPlanSubscriptionStatus INTEGER  , " +
								"catalogueId INTEGER  , " +
								"categoryId INTEGER  , " +
								"productId INTEGER  , " +
								"completedBotSessionCount INTEGER  , " +
								"isSubscription INTEGER  DEFAULT 0 , " +
								"planTypeId INTEGER  , " +
								" UNIQUE  (userName , productId , planId));"
						);
						addColumn(database, "plan", "summary", " TEXT ", "");
						addColumn(database, "plan", "sortKey", " INTEGER ", "0");
						addColumn(database, "product_plan_mapping", "isAvailable", " INTEGER ", "0");
						break;

					case 139:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_50");
						// Existing user_prefs rows receive 0 for isUtterLiveChatEnabled.
						addColumn(database, "user_prefs", "isUtterLiveChatEnabled", " INTEGER ", "0");
						break;

					case 142:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_53");
						addColumn(database, "user_prefs", "isPaidUser", " INTEGER ", "0");
						addColumn(database, "user_prefs", "isPaidUserEver", " INTEGER ", "0");
						// The paid-flag migration and the plans request run together after the
						// delay; if the first throws, the second is skipped and the error is
						// logged.
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									UserPrefsData.migrateForIsPaidFlags();
									SubscriptionController.getInstance().requestPlansAndSubscriptions(false, true);
								} catch (Exception e) {
									Logger.log(Log.ERROR,"MasterDatabase","migrate For U_A_R_1_0_1_53 : "+"Error:"+e.getMessage());
								}
							}
						}, 1000);
						break;

					case 145:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_56");
						// Existing user_prefs rows receive 0 for isUtterNotificationsEnabled.
						addColumn(database, "user_prefs", "isUtterNotificationsEnabled", " INTEGER ", "0");
						break;

					case 151:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_62");
						addColumn(database, "user_prefs", "showShareDialog", " INTEGER ", "0");
						addColumn(database, "user_prefs", "postPaymentBotCount", " INTEGER ", "0");
						addColumn(database, "user_prefs", "isShareDialogEnabled", " INTEGER ", "0");
						// Trace for a logged-in user without a contact number. With a Google
						// account signed in, the second social id key is removed, and if the
						// profile has no email the Google email is posted through postEditProfile.
						// Without a Google account but with a non-blank second id, the Google id
						// key is removed. Every other path removes both keys.
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
									GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(UtterApp.appContext);
									UtterUser utterUser = UserSessionManager.getInstance().getCurrentUser();
									if (utterUser != null && StringUtils.isEmpty(utterUser.getContactNo())) {
										if (account != null) {
											SettingsManager.getInstance().remove("LOGGED_USER_FACEBOOK_ID");
											if (StringUtils.isNotBlank(utterUser.getUserEmail())) {
												return;
											}
											// Sends the Google account email to the user profile
											String email = account.getEmail();
											UpdateUserProfileRequestResponse request = new UpdateUserProfileRequestResponse();
											request.setUserName(utterUser.getId());
											request.setEmail(email);
											request.addIsToBeUpdated("KEY_EMAIL");
											LoginController.getInstance().postEditProfile(request);
											return;
										}
										if (StringUtils.isNotBlank(SettingsManager.getInstance().getString("LOGGED_USER_FACEBOOK_ID", ""))) {
											SettingsManager.getInstance().remove("LOGGED_USER_GOOGLE_ID");
											return;
										}
									}
								}
								SettingsManager.getInstance().remove("LOGGED_USER_FACEBOOK_ID");
								SettingsManager.getInstance().remove("LOGGED_USER_GOOGLE_ID");
							}
						}, 3000);
						break;

					case 155:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_66");
						// Migrate user login
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								migrateLoggedInUser();
							}
						}, 1500);
						break;

					case 157:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_68");
						// Existing user_prefs rows receive 0 for isLiveChatHistoryAvailable.
						addColumn(database, "user_prefs", "isLiveChatHistoryAvailable", " INTEGER ", "0");
						break;

					case 160:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_71");
						// A plain INSERT into setting, whose settings_key column is the primary
						// key.
						database.execSQL("Insert into setting values('DISABLE_APP_USAGE_EVENT_FOR_OLD_USER', 'true');");
						break;

					case 166:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_77");
						// Logs only; this version makes no schema or file change.
						break;

					case 177:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_88");

						/** Migrate the server base URLs model **/

						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {

								// Builds the new base-URL object from the stored BASE_URL plus
								// three fixed service URLs. It stores the object under BASE_URLS
								// and removes the old key, so later readers find only the new
								// form.
								ServerBaseUrls serverBaseUrls = new ServerBaseUrls();
								serverBaseUrls.setSu(SettingsManager.getInstance().getString("BASE_URL", null));
								serverBaseUrls.setLu("https://api.backend.example/");
								serverBaseUrls.setGu("https://functions.backend.example/");
								serverBaseUrls.setPsu("http://payments.backend.example:8082/payments/");

								SettingsManager.getInstance().putObject("BASE_URLS", serverBaseUrls);
                                SettingsManager.getInstance().removeSetting("BASE_URL",false);
								if(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
                                    /** Fetch fresh public chats list **/
                                    GcmController.getInstance().subscribeTopic(SlingGCMNotifications.SlingGCMNotificationType.TOPIC_REFRESH_PUBLIC_CHATS.toString());
                                    PublicVideoChatController.getInstance().fetchChatListAndNotify(GroupController.getInstance().getGroupId(), false);

									// Adds an empty .nomedia marker to the received-files folder
									// only if the folder exists and has none yet; a creation
									// failure is logged.
									String dirPath = StoragePaths.getUserDirectory()
											+ File.separator + StoragePaths.FolderType.RECEIVED.toString();
									File file = new File(dirPath);
									if (file.exists()) {
										File nomediaFile = new File(dirPath
												+ File.separator + ".nomedia");
										if (!nomediaFile.exists()) {
                                        /* adding .nomedia file to the received folder */
											try {
												nomediaFile.createNewFile();
												Logger.log(Log.ERROR, "MasterDatabase", "upgrading to U_A_R_1_0_1_88 :  .nomedia added ");
											} catch (IOException e) {
												Logger.log(Log.ERROR, "MasterDatabase", "upgrading to U_A_R_1_0_1_88 :error in creating .nomedia creation " + e.getMessage());
											}
										}
									}
								}
							}
						}, 1800);
						break;

					case 178:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_89");

						// Topic subscription and the remote-pages fetch happen only for a
						// logged-in user, after the delay.
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
                                    /** subscribe for remote pages **/
                                    GcmController.getInstance().subscribeTopic(SlingGCMNotifications.SlingGCMNotificationType.TOPIC_REFRESH_REMOTE_PAGES.toString());
									RemotePagesController.getInstance().fetchRemotePages(GroupController
											.getInstance().getGroupId());
								}
							}
						}, 1800);
						break;

					case 181:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_92");
						// Same Looper requirement as case 108. PAYMENT_CONFIG is removed before
						// the fetch so the stored config is not kept.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								String userName = UserSessionManager.getInstance().getUserName();
								if(StringUtils.isNotBlank(userName)){
									SettingsManager.getInstance().remove("PAYMENT_CONFIG");
									PaymentController.getInstance().fetchPaymentConfig(userName);
									Logger.log(Log.DEBUG, "MasterDatabase", "Pulling new Payment Configuration");
								}
							}
						}, 2000);
						break;

					case 183:
						try{
							Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_94");
							// Moves the app folder from the external storage root to the
							// app-specific external files dir, then moves the Utter_Logs folder
							// from internal files into it. Each move has its own try, so a failed
							// app-folder move still lets the log move run. Each move copies
							// recursively and deletes the source only after the copy returns.
							String downloadPath = Environment.getExternalStorageDirectory().toString();
							String newDownloadPath = UtterApp.appContext.getExternalFilesDir(null).toString();
							String appFolderName = File.separator + UtterApp.appContext.getString(R.string.app_name);
							File oldFile;
							File newFile;
							try {
								oldFile = new File(downloadPath + appFolderName);
								newFile = new File(newDownloadPath + appFolderName);
								Logger.log(Log.DEBUG, "MasterDatabase", "oldDir: " + oldFile.getAbsolutePath());
								Logger.log(Log.DEBUG, "MasterDatabase", "newDir: " + newFile.getAbsolutePath());
								FileUtils.copyRecursively(oldFile, newFile);
								FileUtils.deleteRecursively(oldFile.getAbsolutePath());
								Logger.log(Log.DEBUG, "MasterDatabase", "App dir moved");
							}catch (Exception e){
								Logger.log(Log.DEBUG, "MasterDatabase", "Error in moving app dir: " + e.getMessage());
							}

							String existingLogFolderPath = UtterApp.appContext.getFilesDir().toString();    // Internal app files dir.
							String logFolderName = File.separator + "Utter_Logs";
							try {
								oldFile = new File(existingLogFolderPath + logFolderName);
								newFile = new File(newDownloadPath + appFolderName + logFolderName);
								Logger.log(Log.DEBUG, "MasterDatabase", "oldLogDir: " + oldFile.getAbsolutePath());
								Logger.log(Log.DEBUG, "MasterDatabase", "newLogDir: " + newFile.getAbsolutePath());
								FileUtils.copyRecursively(oldFile, newFile);
								FileUtils.deleteRecursively(oldFile.getAbsolutePath());
								Logger.log(Log.DEBUG, "MasterDatabase", "Logs dir moved");
							}catch (Exception e){
								Logger.log(Log.ERROR, "MasterDatabase", "Error in moving logs dir: " + e.getMessage());
							}
							// Tags crash reports with the stored user name after the delay, only
							// when one is present.
							new BackgroundHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									String userName = UserSessionManager.getInstance().getUserName();
									if (StringUtils.isNotBlank(userName)) {
										FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
										crashlytics.setUserId(userName);
										crashlytics.setCustomKey("utter_user_id",userName);
									}
								}
							}, 1800);
						}catch (Exception e){
							Logger.log(Log.ERROR, "MasterDatabase", "Error in upgrading to U_A_R_1_0_1_94: " + e.getMessage());
						}
						break;

					case 185:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_96");
						// Existing catalogue rows receive 0 as catalogueType.
						addColumn(database, "catalogue", "catalogueType", " INTEGER ", "0");

						// user journey/device progress of explore catalogue tracking
						database.execSQL( "CREATE TABLE IF NOT EXISTS user_explore_journey_catalogue ( " +
								"userName TEXT  , " +
								"exploreCatalogueId INTEGER  , " +
								"journeyCatalogueId INTEGER  , " +
								"progress INTEGER  , " +
								"topicCount INTEGER  , " +
								"isJourneyFetched INTEGER  , " +
								" UNIQUE  (userName , exploreCatalogueId , journeyCatalogueId));" );

						// Config table for catalogues
						database.execSQL( "CREATE TABLE IF NOT EXISTS catalogue_configs ( " +
								"catalogueId INTEGER  PRIMARY KEY  , " +
								"catalogueUpdateTS INTEGER  , " +
								"isExpertChatEnabled INTEGER  , " +
								"isUtterLiveChatEnabled INTEGER  , " +
								"isShareDialogEnabled INTEGER  , " +
								"isUtterNotificationsEnabled INTEGER  , " +
								"isTranslationEnabled INTEGER  , " +
								"isMeaningEnabled INTEGER  , " +
								"isJourneyEnabled INTEGER  , " +
								"isCertified INTEGER  , " +
								"isSequentialUnlocking INTEGER  , " +
								"isAdMobsEnabled INTEGER );" );

						// Runs after catalogue_configs has been created just above.
						CatalogueDao.migrateCatalogConfigs(database);

						// Existing product, chapter and topic rows receive -1 in the new parent-id
						// columns before migrateCatalogueEntities runs.
						addColumn(database, "product", "catalogueId", " INTEGER ", "-1");
						addColumn(database, "chapter", "catalogueId", " INTEGER ", "-1");
						addColumn(database, "chapter", "categoryId", " INTEGER ", "-1");
						addColumn(database, "topic", "catalogueId", " INTEGER ", "-1");
						addColumn(database, "topic", "categoryId", " INTEGER ", "-1");
						addColumn(database, "topic", "productId", " INTEGER ", "-1");

						CatalogueDao.migrateCatalogueEntities(database);

						// Logged in only actions
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
									// Refetches catalogues after the delay, and only for a
									// logged-in user.
									CatalogueController.getInstance().fetchCatalogues(true);
								}
							}
						}, 1800);
						break;

					case 187:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_1_98");
						// catalogue_configs already has this column when onCreate or case 185
						// built it, so on those paths this add only logs.
						addColumn(database, "catalogue_configs", "isAdMobsEnabled", " INTEGER ", "0");
						new BackgroundHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
									CatalogueController.getInstance().fetchCatalogues(true);
                                    PublicVideoChatController.getInstance().fetchChatListAndNotify(GroupController.getInstance().getGroupId(), false);
								}
							}
						}, 1800);
						break;

					case 197:
						// The sync_request table matches the one in onCreate, which already
						// created it on this path.
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_1_0_2_8");
						// Table for requests to be synced with the backend
						database.execSQL("CREATE TABLE IF NOT EXISTS sync_request ( " +
								"timeStamp TEXT  , " +
								"userName TEXT  , " +
								"url TEXT  , " +
								"requestMethod TEXT  , " +
								"requestPayload TEXT  , " +
								"requestHeaderMap TEXT  , " +
								"requestCode TEXT  , " +
								"isResponseLogged TEXT );"
						);
						break;

					// Versions without their own case do nothing beyond the loop step.
					default:
						break;
				}

				// Advances one version per pass, including versions with no case.
				version++;
			}
		}
	}

	/**
	 * Runs a raw resource as SQL, one complete statement per line, and returns how many lines were
	 * executed. A failing statement throws out of the method.
	 */
	private static int executeScriptResource(SQLiteDatabase database, int scriptResourceId) throws IOException {
		InputStream insertsStream = UtterApp.appContext.getResources().openRawResource(scriptResourceId);
		BufferedReader insertReader = new BufferedReader(new InputStreamReader(insertsStream));
		int numCountries = 0;
		// Reading continues while the reader reports input ready.
		while(insertReader.ready()) {
			String insertStmt = insertReader.readLine();
			database.execSQL(insertStmt);
			numCountries++;
		}
		insertReader.close();
		return numCountries;
	}

	/**
	 * Package-visible entry point used by onUpgrade; it delegates to the single table routine.
	 */
	static void createBotPackageTables(SQLiteDatabase database) {
		createBotPackageTable(database);
	}

	/**
	 * Creates the package-download table, adds the two auto-download flags to catalogue, and moves
	 * script files from the app's scripts folder into the bot scripts folder.
	 */
	private static void createBotPackageTable(SQLiteDatabase database) {
		// Bot package download status
		database.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( " +
				"_id integer primary key autoincrement  , " +
				"downloadID INTEGER  DEFAULT -1 , " +
				"packageName TEXT  , " +
				"downloadState TEXT  , " +
				"reDownloadRequired INTEGER  , " +
				"fileType INTEGER );"
		);

		// Add auto bot download flags to catalogue.
		addColumn( database, "catalogue", "isAutoBotDownload", " INTEGER ", "0");
		addColumn( database, "catalogue", "isBotsFetchListRequired", " INTEGER ", "0");

		// Move the files of app_dir/scripts into the bot scripts dir
		String scriptsDir = StoragePaths.getAppDir() + File.separator + "scripts";
		File scriptsRootDir = new File(scriptsDir);
		String newScriptsDirPath = BotFilePaths.getScriptsDir();
		File newScriptsDir = new File(newScriptsDirPath);

		// The target directory is created before any file is renamed into it.
		newScriptsDir.mkdirs();

		if(scriptsRootDir.exists() && scriptsRootDir.isDirectory()){
			File[] scriptsFiles = scriptsRootDir.listFiles();
			for (File scriptsFile : scriptsFiles) {

				String newPath = BotFilePaths.scriptPath(scriptsFile.getName());
				File newFile = new File(newPath);
				File oldFile = new File(scriptsDir + File.separator + scriptsFile.getName());
				// Each file keeps its name; only the folder changes, via BotFilePaths.scriptPath.
				oldFile.renameTo(newFile);

			}
		}
	}

	/**
	 * Builds ALTER TABLE ... ADD COLUMN with a quoted default. Example: ("product", "sortKey", "
	 * INTEGER ", "0") gives ALTER TABLE product ADD COLUMN sortKey  INTEGER  DEFAULT '0'; with
	 * null the tail becomes DEFAULT null. The value is concatenated rather than bound, so it must
	 * not contain a quote. Any failure, including an existing column or a missing table, is logged
	 * and swallowed, which lets migrations repeat column adds without stopping.
	 */
	private static void addColumn(SQLiteDatabase database, String tableName, String columnName, String columnType, String defaultValue) {
		try {
			database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName +
				" " + columnType + " DEFAULT " +
				((defaultValue != null) ? "'" + defaultValue + "'" : defaultValue));
		}catch (Exception e) {
			Logger.log(Log.ERROR,"MasterDatabase","Exception while altering table : "+tableName+" : "+e.getMessage());
		}
	}

	/**
	 * Returns the eagerly built instance. Its database may be null if initialization failed.
	 */
	public static MasterDatabase getInstance() {
		return instance;
	}

	/**
	 * May return null; unlike rawQuery, it does not retry initialization.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Method to begin the Transaction
	 */
	
	public void beginTransaction(){
		// Pair each call with commitTransaction, which ends the transaction.
		database.beginTransaction();
	}
	
	/**
	 * Marks the transaction successful and ends it.
	 */
	public void commitTransaction(){
		// endTransaction runs in finally, so the transaction is closed either way; it commits only
		// if setTransactionSuccessful succeeded.
		try {
			database.setTransactionSuccessful();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			database.endTransaction();
		}
	}
	
	
	
	/**
	 * getWritableDatabase is what triggers DatabaseHelper.onCreate or onUpgrade when the file's
	 * version differs from the app version code.
	 */
	public void openDatabase()  {

		database = helper.getWritableDatabase();
		Logger.log(Log.INFO, "MasterDatabase", "Version" + database.getVersion());
	}

	/**
	 * Copies the bundled database only when no openable file exists. A copy failure becomes an
	 * Error, which the Exception catches in initialize do not intercept.
	 */
	public void checkDatabase() throws IOException {
		if (!databaseExists()) {
			try {
				copyDatabaseFromAssets();
			} catch (IOException e1) {
				Logger.log(Log.ERROR, "MasterDatabase", "Exception in checkdb : " + e1.getMessage());
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Counts the file as present only if it exists, is not a directory and opens read-only. A file
	 * that fails to open counts as absent and is overwritten by the asset copy.
	 */
	private boolean databaseExists() {
		
		String path = databaseDir + "conversity.db";
		File dbfile = new File(path);
		SQLiteDatabase checkDB=null;
		try{
		 if(dbfile.exists() && !dbfile.isDirectory()){
			 checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		 }
		}
		catch(SQLiteException e){
			Logger.log(Log.ERROR, "MasterDatabase", "database does't exist yet. : ");
		}

		if(checkDB != null){
			// The probe handle is closed at once; it is opened only to test whether the file can
			// be opened.
			checkDB.close();
		}
	 
		return checkDB==null?false:true;
	}

	private void copyDatabaseFromAssets() throws IOException {
		// The asset name comes from UiUtils.resolveLocalizedPath. The output goes to databaseDir,
		// and parent directories are created when the file is absent.
		InputStream inputStream = context.getAssets().open(UiUtils.resolveLocalizedPath("conversity.db"));
		String outFileName = databaseDir+"conversity.db";
		File f = new File(outFileName);
		if(!f.exists()) {
			f.getParentFile().mkdirs();
		}
		OutputStream outputStream = new FileOutputStream(outFileName);	
		byte[] buff = new byte[1024];
		int length = 0;
		// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
		while ((length = inputStream.read(buff)) > 0) {
			outputStream.write(buff, 0, length);
		}
	 
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	 
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or throws. The nullColumnHack argument
	 * is not forwarded; null is passed instead.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		long rK = -1;
		try{
			rK = getDatabase().insert(table, null, values);
			onOperationDone();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			onOperationDone();
		}
		return rK;
	}
	
	/**
	 * Returns null when the query throws, so callers must check before reading; the caller must
	 * close any cursor it gets back.
	 */
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		Cursor result = null;
		try{
			result = getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			onOperationDone();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			onOperationDone();
		}
		return result;
	}

	/**
	 * Returns the number of affected rows, or -1 if the update throws.
	 */
	public long updateRows(String tableName, ContentValues values, String whereClause, String[] whereArgs) {

		try{
			return getDatabase().update(tableName, values, whereClause, whereArgs);
		}catch (Exception e) {
			e.printStackTrace();
			return -1;
		}finally {
			onOperationDone();
		}
	}

	/**
	 * The whereClause gets no bound arguments, so any values must be written into it. Returns the
	 * number of rows changed, or -1.
	 */
	public long update(String table, String nullColumnHack, ContentValues values, String whereClause) {
		long rK = -1;
		try{
			rK = getDatabase().update(table, values, whereClause, null);
			onOperationDone();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			onOperationDone();
		}
		return rK;
	}

	/**
	 * Inserts the row or, on a unique conflict, replaces it. Returns the row id, or -1 on failure.
	 */
	public long replace(String table, String nullColumnHack, ContentValues values) {
		long rK = -1;
		try{
			rK = getDatabase().replace(table, null, values);
			onOperationDone();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			onOperationDone();
		}
		return rK;
	}

	/**
	 * Returns the number of rows deleted, or -1 if the delete throws.
	 */
	public long delete(String table, String whereClause, String[] whereArgs) {
		long result=-1;
		try{
			result = getDatabase().delete(table, whereClause, whereArgs);
			onOperationDone();
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			onOperationDone();
		}

		return result;
	}

	/**
	 * Returns true only when execSQL completes; errors are logged and give false.
	 */
	public boolean execQuery(String sql) {
		try{
			getDatabase().execSQL(sql);
			return true;
		}catch (Exception e) {
			Logger.log(Log.ERROR,"MasterDatabase","MasterDatabase.execQuery :"+e.getMessage());
		}
		return false;
	}

	/**
	 * The only wrapper that retries initialization when the handle is null. It does not catch, so
	 * SQL errors reach the caller, and a second failed initialization leaves database null for the
	 * call below.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		if(database==null){
			initialize(UtterApp.appContext);
		}
		return database.rawQuery(sql, selectionArgs);
	}

}
