/*
 * Backs up the app's SQLite file to one fixed file in an external-storage folder, and restores it
 * back, showing a toast for each outcome. exportDb copies at once. restoreDb first requires the
 * backup to exist and to pass checkDbIsValid, which opens it read-only and queries the payments
 * table. It then asks for confirmation in a dialog whose Yes handler performs the copy. Both check
 * SdIsPresent first and use copyFile for the byte copy over file channels.
 */
package com.oblario.android.expensetracker.trail.db;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.oblario.android.expensetracker.trail.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DBExportImport
{
	public static final String DATABASE_NAME = "rexpensetrackertrail.db";
	public static final String PACKAGE_NAME = "com.oblario.android.expensetracker.trail";
	public static final String APP_NAME = "Money Manager Free";
	public static final String IMPORT_FILE_NAME = "Money Manager";
	public static final String DATABASE_TABLE = "payments";

	/**
	 * The internal file that a restore writes over. It is built from the data directory and a
	 * fixed package path rather than from a Context.
	 */
	private static final File DATA_DIRECTORY_DATABASE = new File(Environment
			.getDataDirectory()
			+ "/data/com.oblario.android.expensetracker.trail/databases/"
			+ DATABASE_NAME);
	/**
	 * Folder named APP_NAME at the root of external storage. Export writes to the same IMPORT_FILE
	 * that restore reads, so each export replaces the previous backup.
	 */
	protected static final File DATABASE_DIRECTORY = new File(Environment
			.getExternalStorageDirectory(), APP_NAME);
	protected static final File IMPORT_FILE = new File(DATABASE_DIRECTORY,
			IMPORT_FILE_NAME + ".db");
	public final static String TAG = DBExportImport.class.getName();

	/**
	 * @param context
	 * @return boolean Export the database from internal memory to sdcard
	 */
	public static boolean exportDb(final Context context)
	{
		// Ends true only when the copy finished without an IOException. A missing SD card or a
		// failed copy leaves it false after a toast.
		boolean backupSuccess = false;
		
		if (!SdIsPresent())
		{
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Set up the paths: the app's database is where the provider keeps it
			final File exportFile = context.getDatabasePath(DATABASE_NAME);
			final File saveFile = new File(DATABASE_DIRECTORY,
					IMPORT_FILE_NAME + ".db");

			// Check if External Storage directory exists
			if (!DATABASE_DIRECTORY.exists())
				DATABASE_DIRECTORY.mkdirs(); // Try to create the Directory

			// If the folder could not be created, createNewFile or the copy throws an IOException
			// and the error toast is shown.
			try
			{
				// Returns false when the file already exists. That is fine, since the
				// FileOutputStream in copyFile truncates it anyway.
				saveFile.createNewFile();
				copyFile(exportFile, saveFile);
				Toast.makeText(context, R.string.backup_success,
						Toast.LENGTH_LONG).show();
				backupSuccess = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Toast.makeText(context, R.string.backup_error, Toast.LENGTH_LONG)
						.show();
			}
		}
		
		return backupSuccess;
	}

	/**
	 * @param context
	 * @return boolean Restore the Database from the sdcard to the internal
	 *         memory
	 * 
	 */
	public static boolean restoreDb(final Context context)
	{
		// true means only that the confirmation dialog was shown. The copy runs later in the Yes
		// handler, and its result is reported by toast, not through this value.
		boolean restoreSuccess = false;
		
		if (!SdIsPresent())
		{
			Toast.makeText(context, R.string.no_sd_card, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Set up the paths
			final File exportFile = DATA_DIRECTORY_DATABASE;
			final File importFile = IMPORT_FILE;

			// checkDbIsValid shows its own toast when validation fails, which is why the invalid
			// branch below is empty.
			if (!importFile.exists())
			{
				Toast.makeText(context, R.string.no_restore_file,
						Toast.LENGTH_LONG).show();
			}
			else if (!checkDbIsValid(importFile, context))
			{
               // Not a valid db
			}
			else
			{
				// The dialog layout must provide the title, message and both button ids. The casts
				// assume TextView and Button types.
				final Dialog dialog = new Dialog(context,
						R.style.FullHeightDialog);
				dialog.setContentView(R.layout.dialog);
				dialog.setCancelable(true);
				final Resources resource = context.getResources();
				final TextView mTitle = (TextView) dialog
						.findViewById(R.id.title);
				final TextView mText = (TextView) dialog
						.findViewById(R.id.tvmessagedialogtext);
				final Button yesButton = (Button) dialog
						.findViewById(R.id.bmessageDialogYes);
				final Button noButton = (Button) dialog
						.findViewById(R.id.bmessageDialogNo);

				mTitle.setText(R.string.restore_title);
				mText.setText(resource.getString(R.string.restore_alert));
				yesButton.setText(resource.getString(R.string.yes));
				noButton.setText(resource.getString(R.string.no));

				yesButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();

						try
						{
							// Creates the internal file if absent. copyFile then overwrites it
							// entirely with the backup's bytes.
							exportFile.createNewFile();
							copyFile(importFile, exportFile);
							Toast.makeText(context, R.string.restore_success,
									Toast.LENGTH_LONG).show();
						}
						catch (IOException e)
						{
							Toast.makeText(context, R.string.restore_error,
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				});

				noButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						dialog.dismiss();
					}
				});

				dialog.show();
				restoreSuccess = true;
			}
		}
		
		return restoreSuccess;
	}

	/**
	 * @param importFile
	 * @param context
	 * @return boolean Check if the database is valid or not.
	 */
	protected static boolean checkDbIsValid(File importFile, Context context)
	{
		// Starts true and is cleared by any catch branch. Reaching the return after a clean open
		// and query therefore means valid.
		boolean valid = true;
		SQLiteDatabase db = null;

		try
		{
			db = SQLiteDatabase.openDatabase(importFile
					.getPath(), null, SQLiteDatabase.OPEN_READONLY);

			// Distinct query of all columns of payments, with no filter. It only has to succeed,
			// so the cursor is closed unread. A non-SQLite file, or one without that table, throws
			// at open or here.
			final Cursor c = db.query(true, DATABASE_TABLE, null, null, null,
					null, null, null, null);

			c.close();

		}
		catch (IllegalArgumentException e)
		{
			Log.d(TAG, "Database valid but not the right type");
			valid = false;
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		catch (SQLiteException e)
		{
			Log.d(TAG, "Database file is invalid.");
			valid = false;
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Log.d(TAG, "checkDbIsValid encountered an exception");
			valid = false;
			Toast.makeText(context, R.string.no_restore_file, Toast.LENGTH_LONG)
					.show();
			e.printStackTrace();
		}
		finally
		{
			// Also closed when the query throws, e.g. on a file without the payments table.
			if (db != null)
				db.close();
		}

		return valid;
	}

	/**
	 * @param src
	 * @param dst
	 * @throws IOException
	 */
	private static void copyFile(File src, File dst) throws IOException
	{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try
		{
			// Copies from position 0 for the source's full size in a single transferTo call.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	public static boolean SdIsPresent()
	{
		// True only when external storage is mounted read-write. MEDIA_MOUNTED_READ_ONLY counts as
		// absent.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
