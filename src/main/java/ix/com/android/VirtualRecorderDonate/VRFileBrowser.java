/*
 * Lets the user browse recorded audio files, starting from the VirtualRecorder.VR_DIRECTORY
 * folder, and act on them through dialogs. onCreate builds the list view and calls browseTo.
 * browseTo calls fill, which rebuilds directoryEntries, sorts it and attaches a new adapter; click
 * handlers then map a list position back to a File and either browse into it or show a dialog. A
 * long press on a .pcm file opens a menu that can rename, delete, export it as a WAV ringtone,
 * mail it or hand it to an external converter. Dialog listeners run after the dialog closes and
 * read shared fields such as mFilePath, mNewFileName and currentDirectory at that time, and most
 * of them end by calling browseTo(currentDirectory) to refresh the list.
 */
package ix.com.android.VirtualRecorderDonate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VRFileBrowser extends Activity{

	/**
	 * Menu.FIRST is used as the item id; onOptionsItemSelected matches on it.
	 */
	private static final int MENU_DELETEALL = Menu.FIRST;


	private enum DISPLAYMODE{ ABSOLUTE, RELATIVE; }

	/**
	 * RELATIVE makes fill store paths relative to currentDirectory, and makes the click handlers
	 * rebuild them by prefixing currentDirectory's absolute path.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

	/**
	 * Backs the list adapter, kept sorted by fill; click positions from the ListView index
	 * straight into this list.
	 */
	private List<VRDirString> directoryEntries = new ArrayList<VRDirString>();
	/**
	 * The folder being shown; browseTo sets it only when the target is a directory.
	 */
	private File currentDirectory;
	private ListView mListView;

	/**
	 * Absolute path of the file last picked by a click, rename or delete; dialog listeners read it
	 * when clicked, not when created.
	 */
	private String mFilePath = ""; // to remember while open dialog

	/**
	 * Recreated by each rename dialog; renameFileOperation reads its sanitized text.
	 */
	EditText mNewFileName;
	/**
	 * Text to prefill the next rename dialog with; renameFile clears it once used, so only a
	 * reopened dialog after a declined overwrite gets the old text.
	 */
	String mNewFileNameOldString = "";


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menus are rebuilt on every open because currentDirectory changes while browsing, so the
		// Delete All item must be re-evaluated each time.
		menu.clear();
		onCreateOptionsMenu(menu);  //create the menu again
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Delete All is offered only while the shown folder matches the VR_DIRECTORY prefix;
		// appending "/" lets the folder itself match a prefix that ends in a slash.
		if(currentDirectory.getAbsolutePath().concat("/").startsWith(VirtualRecorder.VR_DIRECTORY))  menu.add(0, MENU_DELETEALL,  0, "Delete All").setIcon(R.drawable.midelete);


		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown ids leaves them to the default handling.
		boolean result = true;

		switch (item.getItemId()) {

		case MENU_DELETEALL:
			deleteAllFiles(currentDirectory);
			break;


		default:
			result = false;
			break;
		}

		return result;
	}




	@Override
	public void onCreate(final Bundle icicle) 
	{
		super.onCreate(icicle);
		// currentDirectory must be set before onCreateOptionsMenu or browseTo can use it.
		setDirectory(VirtualRecorder.VR_DIRECTORY);

		LayoutInflater mInflater = (LayoutInflater) this
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.filelist, null);
		// mListView has to exist before browseTo, because fill attaches listeners and an adapter
		// to it.
		mListView = (ListView) v.findViewById(R.id.ListView91);
		
		
		// mkdir creates a single level only; if the parent is missing it fails and browseTo shows
		// nothing for the missing folder.
		if(!currentDirectory.isDirectory()) currentDirectory.mkdir();
	    browseTo(currentDirectory);

		setContentView(v);

	}

	private void setDirectory(final String aDirectory)
	{
		currentDirectory = new File(aDirectory);

	}


	/**
	 * This method builds a context menu for our list.
	 * @param aDirectory The file to show the context menu for.
	 */
	private void openContextMenu(final File aDirectory) {
		// The which index is the position in contextMenuItems below, so reordering that array
		// changes which action each entry runs.
		OnClickListener itemListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if(which == 0) renameFile(aDirectory); // rename
				else if (which == 1) deleteFile(aDirectory); // delete
				else if (which == 2) // export
				{
					String filename = aDirectory.getName();
					// Strips a four-character ending such as ".pcm" to form the ringtone name, for
					// example "take1.pcm" becomes "take1.wav".
					String fileNameWOEnding = filename.substring (0, filename.length()-4);
					File outFile = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY+fileNameWOEnding+".wav");

					// When the WAV already exists exportFile asks before overwriting; otherwise it
					// exports at once.
					if (outFile.exists()) exportFile(aDirectory,true); // only executed if the ringtone already exists - file exists overwrite dialog
					else exportFile(aDirectory,false);	

				}
				else if (which == 3) // mail
				{
					String filename = aDirectory.getName();
					String fileNameWOEnding = filename.substring (0, filename.length()-4);
					File outFile = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY+fileNameWOEnding+".wav");

					// Exports without asking, overwriting any existing WAV, so the file to mail
					// exists before sendMail points at it.
					exportFile(aDirectory,false); // ensure export and update media scanner
					sendMail(outFile);
				}
				else if (which == 4) convertFile(aDirectory);



			};
		};

		OnClickListener okButtonListener = new OnClickListener() {
	
			public void onClick(DialogInterface dialog, int which) {
				//do nothing;
			};
		};


		// Order here fixes the which values checked in itemListener: 0 rename, 1 delete, 2 export,
		// 3 mail, 4 convert.
		CharSequence[] contextMenuItems ={"Rename", "Delete", "Export Ringtone (wave)", "Send as Mail (wave)","Convert with FreeMP3Droid"};
		new AlertDialog.Builder( this).setItems(contextMenuItems, itemListener).show();
	}


	/**
	 * Wraps the raw PCM file in a 44-byte RIFF/WAVE header and copies it into the ringtone folder
	 * under the same base name with ".wav".
	 */
	private void exportFileOperation(File aDirectory)
	{
		File mediaDir = new File(VirtualRecorder.VR_MEDIA_DIRECTORY);
		// Each folder is created one level at a time with mkdir, which fails if its parent is
		// absent.
		if(!mediaDir.isDirectory()) mediaDir.mkdir();
		
		File audioDir = new File(VirtualRecorder.VR_AUDIO_DIRECTORY);
		if(!audioDir.isDirectory()) audioDir.mkdir();
		
		
		File outDir = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY);
		if(!outDir.isDirectory()) outDir.mkdir();


		File inFile = aDirectory.getAbsoluteFile();

		String filename = aDirectory.getName();
		String fileNameWOEnding = filename.substring (0, filename.length()-4);
		File outFile = new File(VirtualRecorder.VR_RINGTONE_DIRECTORY+fileNameWOEnding+".wav");


		FileInputStream in = null;
		FileOutputStream out = null;
		// Size is read before copying; both header size fields are derived from it.
		long pcmfilesize = inFile.length();

		// construct input & output file handles
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the output cannot be opened the input stream is closed and nothing is written.
			try {
				if (in != null) in.close();
			} catch (IOException e2) { }
			return;
		}



		// write wav header
		int headerlength = 44 ;
		byte[] header = new byte[headerlength];

		header[0] = 'R';  // RIFF/WAVE header
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// RIFF chunk size counts everything after its own eight bytes: 36 header bytes plus the
		// data, so a 441000-byte PCM file gives 441036.
		long wavfilesize = pcmfilesize + 36;
		// Little-endian order, lowest byte first, as the RIFF format requires; only the low 32
		// bits are kept.
		header[4] = (byte)wavfilesize;
		header[5] = (byte) (wavfilesize >> 8);
		header[6] = (byte) (wavfilesize >> 16);
		header[7] = (byte) (wavfilesize >> 24);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';  // 'fmt ' chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		int fmtlength = 16;
		header[16] = (byte) fmtlength;  // length = 16
		header[17] = (byte) 0;
		header[18] = (byte) 0;
		header[19] = (byte) 0;
		header[20] = (byte) Integer.valueOf("01",16).intValue();  // format = 1
		header[21] = (byte) Integer.valueOf("00",16).intValue();
		header[22] = (byte) Integer.valueOf("01",16).intValue();  // channels = 1
		header[23] = (byte) Integer.valueOf("00",16).intValue();
		header[24] = (byte) Integer.valueOf("22",16).intValue();  // sample rate = 22050
		header[25] = (byte) Integer.valueOf("56",16).intValue();
		header[26] = (byte) Integer.valueOf("00",16).intValue();
		header[27] = (byte) Integer.valueOf("00",16).intValue();
		header[28] = (byte) Integer.valueOf("44",16).intValue();  // byte rate = 44100
		header[29] = (byte) Integer.valueOf("AC",16).intValue();
		header[30] = (byte) Integer.valueOf("00",16).intValue();
		header[31] = (byte) Integer.valueOf("00",16).intValue();
		header[32] = (byte) Integer.valueOf("02",16).intValue();  // block align = 2
		header[33] = (byte) Integer.valueOf("00",16).intValue();
		header[34] = (byte) Integer.valueOf("10",16).intValue();  // bits per sample = 16
		header[35] = (byte) Integer.valueOf("00",16).intValue();
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		// Data chunk size is the raw PCM length, for example 441000 for a 441000-byte input.
		header[40] = (byte) pcmfilesize;  // data size = pcmfilesize
		header[41] = (byte) (pcmfilesize >> 8);
		header[42] = (byte) (pcmfilesize >> 16);
		header[43] = (byte) (pcmfilesize >> 24);

		// A failed header write is logged but the copy still goes on.
		try {
			out.write(header, 0, headerlength);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// write rest of file
		int length = 65536;
		byte[] buffer = new byte[length];
		for (int size = 0; size >= 0;) {
			try {
				size = in.read(buffer, 0 , length);
				// A read may return 0 bytes; only positive counts are written.
				if (size > 0) out.write(buffer, 0, size);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try{ 
			// let the media scanner know that there are new files to scan
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
					Uri.parse("file://" +  Environment.getExternalStorageDirectory().toString()) ));

		}catch (Exception e){ }


	}

	/**
	 * Id 0 gives a non-cancelable horizontal progress dialog, id 1 a plain wait alert, and any
	 * other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		
		Dialog waitDialog = null;
	    
	    switch(id) {
	        case 0:
	        	ProgressDialog progressDialog = new ProgressDialog(this);
	        	waitDialog = progressDialog;
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progressDialog.setMessage("Exporting...");
	            progressDialog.setCancelable(false);
	            break;
	        case 1:
	        	AlertDialog dialog = new AlertDialog.Builder(this).create();
	        	waitDialog = dialog;
		        dialog.setTitle("Please Wait"); 
	        	dialog.setMessage("Exporting Ringtone...");
	        	break;
	        default:
	            //nothing
	    }
	    return waitDialog;
	}

	private void sendMail(File aDirectory)
	{
		String fText = aDirectory.getAbsolutePath().toString();

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("audio/x-wav");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "WAVE");
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" +fText));
		startActivity(Intent.createChooser(sendIntent, "Email:"));

	}

	/**
	 * With an existing target the copy and refresh run only when the user confirms; otherwise they
	 * run at once and Cancel does nothing.
	 */
	private void exportFile(final File aDirectory, final boolean fileAlreadyExists)
	{
		OnClickListener okButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				exportFileOperation(aDirectory);
				browseTo(currentDirectory); // reload the file list view in order to show the new ringtone
			};
		};

		OnClickListener cancelButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			};
		};

		if(fileAlreadyExists)	
			new AlertDialog.Builder(this)
		.setTitle("Overwrite ?")
		.setIcon(R.drawable.warning)
		.setMessage("Ringtone already exists.\n" 
				+"Overwrite ?\n"
				+aDirectory.getName().substring(0, aDirectory.getName().length()-4)+".wav")
				.setPositiveButton("OK", okButtonListener)
				.setNegativeButton("Cancel", cancelButtonListener)
				.show();
		else 
		{
			exportFileOperation(aDirectory);
			browseTo(currentDirectory); // reload the file list view in order to show the new ringtone
		}


	}

	/**
	 * Sends the file's absolute path with a sample rate of 22050 and bit rate of 64 to whatever
	 * activity handles the custom convert action.
	 */
	private void convertFile(final File aDirectory)
	{
		File inFile = aDirectory.getAbsoluteFile();
		String filenameNew = inFile.getAbsolutePath();
		Intent intent = new Intent("org.freemp3droid.CONVERT");
		intent.putExtra("convertFile", filenameNew);   // means complete path
		intent.putExtra("sampleRate", 22050);
		intent.putExtra("bitRate", 64);
		
		try
		{
				// If no installed app handles the action, startActivity throws
				// ActivityNotFoundException and the download prompt below is shown.
				startActivity(intent);
		}
		
		catch ( ActivityNotFoundException e ) 
		{
			
			OnClickListener okButtonListener = new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// VirtualRecorder.MARKETNAME picks which store page the view intent opens.
					if(VirtualRecorder.MARKETNAME.equals("amazon"))
					{
						// Amazon Kindle Fire version
						Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android/org.freemp3droid"));
						startActivity(i);
					}

					else // Google Play
					{
						Intent i  = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:org.freemp3droid"));
						startActivity(i);
					}
				};
			};

			OnClickListener cancelButtonListener = new OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				};
			};

			new AlertDialog.Builder(this)
			.setTitle("Download FreeMP3Droid")
			.setIcon(R.drawable.warning)
			.setMessage("You have to download and install the free app "
					+" \"FreeMP3Droid\" first to be able to continue.\n")
					.setPositiveButton("Download from Market", okButtonListener)
					.setNegativeButton("Cancel", cancelButtonListener)
					.show();



		}
	

	}




	/**
	 * Only .pcm files under VR_DIRECTORY get a confirmation; other files are silently ignored.
	 */
	private void deleteFile(final File aDirectory)
	{

		OnClickListener okButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// The delete result is not checked; the refresh shows whether the file is gone.
				aDirectory.delete();
				browseTo(currentDirectory); // reload the file list view
			};
		};

		OnClickListener cancelButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			};
		};

		mFilePath = aDirectory.getAbsolutePath();
		if(aDirectory.getAbsolutePath().startsWith(VirtualRecorder.VR_DIRECTORY) && 
				mFilePath.endsWith(".pcm"))
			new AlertDialog.Builder(this)
		.setTitle("Delete")
		.setIcon(R.drawable.warning)
		.setMessage("REALLY Delete File ?\n"+aDirectory.getName())
		.setPositiveButton("OK", okButtonListener)
		.setNegativeButton("Cancel", cancelButtonListener)
		.show();



	}

	/**
	 * Confirmation is shown only for folders matching the VR_DIRECTORY prefix, the same test that
	 * controls whether the menu item appears.
	 */
	private void deleteAllFiles(final File aDirectory)
	{

		OnClickListener okButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			      // Deletes each entry of the folder at the moment OK is pressed, not when the
			      // dialog opened; File.delete does not remove non-empty subfolders.
			      File[] files = aDirectory.listFiles();
			      for (File file: files) 
			      {
			    	  if(file.getAbsolutePath().startsWith(VirtualRecorder.VR_DIRECTORY)) file.delete();

			      }  
				browseTo(currentDirectory); // reload the file list view
			};
		};

		OnClickListener cancelButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			};
		};

		mFilePath = aDirectory.getAbsolutePath();
		if(aDirectory.getAbsolutePath().concat("/").startsWith(VirtualRecorder.VR_DIRECTORY)) 
			new AlertDialog.Builder(this)
		.setTitle("Delete All")
		.setIcon(R.drawable.warning)
		.setMessage("REALLY Delete ALL Files ?\n")
		.setPositiveButton("OK", okButtonListener)
		.setNegativeButton("Cancel", cancelButtonListener)
		.show();



	}


	/**
	 * Expects mNewFileName to already hold the sanitized name set by renameFile; the target is
	 * always in the same folder with a ".pcm" ending.
	 */
	private void renameFileOperation(final File aDirectory, final boolean fileAlreadyExists)
	{
		final String newFileName = mNewFileName.getText().toString();

		OnClickListener okButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// renameTo onto an existing name replaces it only where the platform allows; the
				// result is not checked.
				aDirectory.renameTo(new File(aDirectory.getParent() + "/" + newFileName + "." + "pcm"));

				browseTo(currentDirectory); // reload the file list view				
			};
		};

		OnClickListener cancelButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// set mNewFileNameOldString to the string that was typed
				mNewFileNameOldString = mNewFileName.getText().toString();

				// just open the rename dialog again for the same file
				renameFile(aDirectory);
			};
		};

		if(fileAlreadyExists)	
			new AlertDialog.Builder(this)
		.setTitle("Overwrite ?")
		.setIcon(R.drawable.warning)
		.setMessage("File already exists.\n" 
				+"Overwrite ?\n"
				+newFileName +".pcm")
				.setPositiveButton("OK", okButtonListener)
				.setNegativeButton("Cancel", cancelButtonListener)
				.show();
		else 
			aDirectory.renameTo(new File(aDirectory.getParent() + "/" + newFileName + "." + "pcm"));
	}

	/**
	 * Shows a text field for a new base name; OK sanitizes it, checks for a clash and hands over
	 * to renameFileOperation.
	 */
	private void renameFile(final File aDirectory)
	{
		OnClickListener okButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Replace forbidden characters in file name by '_'s
				// Replace ' ' by '_'s
				String newFileName = mNewFileName.getText().toString().replace('/', '_').replace(' ', '_').replace('.', '_');
				newFileName = newFileName.replace(':', '_');
				newFileName = newFileName.replace('*', '_');
				newFileName = newFileName.replace('?', '_');
				newFileName = newFileName.replace('"', '_');
				newFileName = newFileName.replace('<', '_');
				newFileName = newFileName.replace('>', '_');
				newFileName = newFileName.replace('|', '_');
				newFileName = newFileName.replace(',', '_');
				newFileName = newFileName.replace('#', '_');
				newFileName = newFileName.replace('$', '_');
				newFileName = newFileName.replace('%', '_');


				// Writing the cleaned name back matters because renameFileOperation reads the
				// field, not this local string.
				mNewFileName.setText(newFileName); 

				File check = new File(aDirectory.getParent() + "/" + newFileName + "." + "pcm");
				renameFileOperation(aDirectory,check.exists());
				// Runs right after renameFileOperation returns, so with an overwrite prompt
				// pending it refreshes before the user answers.
				browseTo(currentDirectory); // reload the file list view
			};
		};

		OnClickListener cancelButtonListener = new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

			};
		};

		mFilePath = aDirectory.getAbsolutePath();
		// Only .pcm files under VR_DIRECTORY can be renamed; for others no dialog appears.
		if(aDirectory.getAbsolutePath().startsWith(VirtualRecorder.VR_DIRECTORY) && 
				mFilePath.endsWith(".pcm")) 
		{
			mNewFileName = new EditText(this);
			mNewFileName.setLines(1);
			// Prefill from a declined overwrite, then reset so a fresh rename starts empty.
			mNewFileName.setText(mNewFileNameOldString);
			mNewFileNameOldString = "";

			new AlertDialog.Builder(this)
			.setTitle("Rename")

			.setView(mNewFileName)
			.setMessage("Rename \n"
					+aDirectory.getName().substring(0, aDirectory.getName().length()-4))
					.setPositiveButton("OK", okButtonListener)
					.setNegativeButton("Cancel", cancelButtonListener)
					.show();
		}



	}


	/**
	 * A directory becomes currentDirectory and is listed; a file longer than one byte gets a
	 * dialog chosen by its ending; other files do nothing.
	 */
	private void browseTo(final File aDirectory){


		// Title shows the target's absolute path even when the target is a file.
		if(this.displayMode == DISPLAYMODE.RELATIVE)
			this.setTitle(aDirectory.getAbsolutePath() + " - " +  this.getString(R.string.app_name));


		if (aDirectory.isDirectory()) 
		{
			this.currentDirectory = aDirectory;
			fill(aDirectory.listFiles());
		}
		else
		{
			OnClickListener okButtonListener = new OnClickListener() {
				// For .pcm files, returns mFilePath as the result data to the calling activity and
				// closes this browser.
				public void onClick(DialogInterface dialog, int which) {
					// Return the selected file to the caller
								Intent intent = getIntent();
								intent.setData(Uri.parse(mFilePath));
								setResult(RESULT_OK, intent);
								finish();
				};
			};

			OnClickListener cancelButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				};
			};

			OnClickListener okMediaMP3ButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open file in default media / audio player
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse("file://" + mFilePath);
					intent.setDataAndType(data, "audio/mp3");
					try 
					{
						startActivity(intent);
					}
					catch ( ActivityNotFoundException afne ) 
					{
						afne.printStackTrace();
					}


				};
			};

			OnClickListener okMediaOGGButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open file in default media / audio player
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse("file://" + mFilePath);
					intent.setDataAndType(data, "audio/ogg");
					try 
					{
						startActivity(intent);
					}
					catch ( ActivityNotFoundException afne ) 
					{
						afne.printStackTrace();
					}


				};
			};

			OnClickListener okMediaWAVButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open file in default media / audio player
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse("file://" + mFilePath);
					intent.setDataAndType(data, "audio/wave");
					try 
					{
						startActivity(intent);
					}
					catch ( ActivityNotFoundException afne ) 
					{
						afne.printStackTrace();
					}
				};
			};


			OnClickListener okMediaM4AButtonListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Open file in default media / audio player

					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					Uri data = Uri.parse("file://" + mFilePath);
					// .m4a files are opened with the audio/mpeg type.
					intent.setDataAndType(data, "audio/mpeg"); 
					try 
					{
						startActivity(intent);
					}
					catch ( ActivityNotFoundException afne ) 
					{
						afne.printStackTrace();
					}
				};
			};



			if (aDirectory.isFile() ) 
			{
				// Stored before any dialog so the OK listeners read this path when clicked.
				mFilePath = aDirectory.getAbsolutePath();
				// Empty files cannot be opened


				if(aDirectory.length()> 1)
				{

					if(mFilePath.endsWith(".pcm"))

					{
						new AlertDialog.Builder(this)
						.setMessage("Open File ?\n"+aDirectory.getName())
						.setPositiveButton("OK", okButtonListener)
						.setNegativeButton("Cancel", cancelButtonListener)
						.show();

					}

					else if (mFilePath.endsWith("mp3")) 
					{
						new AlertDialog.Builder(this)
						.setMessage("Open File with Default Player ?\n"+aDirectory.getName())
						.setPositiveButton("OK", okMediaMP3ButtonListener)
						.setNegativeButton("Cancel", cancelButtonListener)
						.show();
					}

					else if (mFilePath.endsWith("ogg")) 
					{
						new AlertDialog.Builder(this)
						.setMessage("Open File with Default Player ?\n"+aDirectory.getName())
						.setPositiveButton("OK", okMediaOGGButtonListener)
						.setNegativeButton("Cancel", cancelButtonListener)
						.show();
					}

					else if (mFilePath.endsWith("wav")) 
					{
						new AlertDialog.Builder(this)
						.setMessage("Open File with Default Player ?\n"+aDirectory.getName())
						.setPositiveButton("OK", okMediaWAVButtonListener)
						.setNegativeButton("Cancel", cancelButtonListener)
						.show();
					}

					else if (mFilePath.endsWith("m4a")) 
					{
						new AlertDialog.Builder(this)
						.setMessage("Open File with Default Player ?\n"+aDirectory.getName())
						.setPositiveButton("OK", okMediaM4AButtonListener)
						.setNegativeButton("Cancel", cancelButtonListener)
						.show();
					}


				}


			}

		}
	}


	private void fill(File[] files) 
	{
		// Sizes are shown in MiB with three decimals, so a 3,000,000-byte file shows as 2.861.
		NumberFormat formatter = new DecimalFormat( "#,###0.000" );  
		// Length of the current path, used to cut it off each child path so entries keep their
		// leading slash, for example "/x/dir/a.pcm" becomes "/a.pcm".
		int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();

		this.directoryEntries.clear();

try {
      Thread.sleep(10);
} catch(InterruptedException ex) {
    ex.printStackTrace();
}

		//add ".." -> up one level
		if(this.currentDirectory.getParent() != null) 
		{
			VRDirString vrdir = new VRDirString("..");
			vrdir.setIsDirectory(true);
			this.directoryEntries.add(vrdir); //".."
		}

		// set long item click listener
		this.mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
				onLongListItemClick(v, pos, id); 
				return true;
			}
		});

		// set click item listener
		this.mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				onListItemClick(v, pos, id); 
			}
		});


		// listFiles returns null when the folder cannot be read; the list then holds only "..".
		if (files != null) { 
			switch(this.displayMode) 
			{
			case ABSOLUTE:
				for (File file : files)  // use absolute pathes
				{
					VRDirString vrdir = new VRDirString(file.getPath());
					String filesize = formatter.format(file.length()/1024f/1024f);
					// File length calculation from size (44100 bytes per second).
					if(file.isDirectory() == false) 
					{
						// Duration assumes 44100 bytes per second, so 3,000,000 bytes gives 68
						// seconds, shown as "1:08".
						long sumPositionSeconds = file.length()/44100;
						int oPositionMinutes = (int)(sumPositionSeconds/60);
						int oPositionSeconds = (int)(sumPositionSeconds%60);
						String osecstring = String.valueOf(oPositionSeconds);
					String osecs;
						// Seconds below 10 get a leading zero so 5 seconds shows as "0:05".
						if(oPositionSeconds<10) osecs = "0"+osecstring;
					else osecs = osecstring;
					String filelength ="";
					filelength = filelength + String.valueOf(oPositionMinutes);
					filelength = filelength + ":";
					filelength = filelength + osecs;

					// File last modified detection
					android.text.format.Time Filedatetime = new android.text.format.Time();
					Filedatetime.set(file.lastModified());
					// Modification time in RFC 3339 form, date only because of the true flag.
					String filedate = Filedatetime.format3339(true);

					// Duration is appended only for .pcm files, since the byte rate assumption
					// only fits them.
					if(file.getAbsolutePath().endsWith(".pcm")) 
						vrdir.setInfo(filedate + " " + filesize +"MB " + filelength +"min");
					else vrdir.setInfo(filedate + " " + filesize +"MB");
				}
				else 
				{
					vrdir.setIsDirectory(true);
					vrdir.setInfo("<DIR>");
				}

				this.directoryEntries.add(vrdir);

			}
			break;

			case RELATIVE: // user relative pathes
				for (File file : files) 
				{
					// Stores the path relative to currentDirectory; onListItemClick rebuilds the
					// absolute path by prefixing it again.
					VRDirString vrdir = new VRDirString (file.getAbsolutePath().substring(currentPathStringLength));
					String filesize = formatter.format(file.length()/1024f/1024f);
					// File length calculation from size (44100 bytes per second).
					if(file.isDirectory() == false) 
					{
						long sumPositionSeconds = file.length()/44100;
						int oPositionMinutes = (int)(sumPositionSeconds/60);
						int oPositionSeconds = (int)(sumPositionSeconds%60);
						String osecstring = String.valueOf(oPositionSeconds);
					String osecs;
						if(oPositionSeconds<10) osecs = "0"+osecstring;
					else osecs = osecstring;
					String filelength ="";
					filelength = filelength + String.valueOf(oPositionMinutes);
					filelength = filelength + ":";
					filelength = filelength + osecs;

					// File last modified detection
					android.text.format.Time Filedatetime = new android.text.format.Time();
					Filedatetime.set(file.lastModified());
					String filedate = Filedatetime.format3339(true);


					if(file.getAbsolutePath().endsWith(".pcm")) 
						vrdir.setInfo(filedate + " " + filesize +"MB " + filelength +"min");
					else vrdir.setInfo(filedate + " " + filesize +"MB");
				}
				else 
				{
					vrdir.setIsDirectory(true);
					vrdir.setInfo("<DIR>");
				}

				this.directoryEntries.add(vrdir);
			}

			break;
			}

		}

		// Sorting must happen before the adapter is built so list positions and directoryEntries
		// indexes agree.
		Collections.sort(this.directoryEntries);
		VRFileListAdapter directoryList = new VRFileListAdapter(this,
				this.directoryEntries);
		this.mListView.setAdapter(directoryList);

	}	
	/**
	 * Long press on ".." goes up a level; on a .pcm file under VR_DIRECTORY it opens the action
	 * menu; anything else is ignored.
	 */
	protected void onLongListItemClick(View v, int position, long id) 
	{
		if(this.directoryEntries.get(position).getRealString().equals("..")) 
		{
			upOneLevel();
		}
		else {
			File clickedFile = null;
			switch(this.displayMode) 
			{
			case RELATIVE:
				// Works because the stored relative string starts with "/", so concatenation gives
				// a valid absolute path.
				clickedFile = new File(this.currentDirectory.getAbsolutePath()
						+ this.directoryEntries.get(position).getRealString());
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(position).getRealString());
				break;
			}
			if(clickedFile != null) {

				if(clickedFile.isFile() && clickedFile.getAbsolutePath().startsWith(VirtualRecorder.VR_DIRECTORY) &&
						clickedFile.getName().endsWith(".pcm"))
					openContextMenu(clickedFile);
			}
		}




	}

	/**
	 * A plain click goes up on "..", otherwise rebuilds the File from the entry and lets browseTo
	 * open the folder or offer the file.
	 */
	protected void onListItemClick(View v, int position, long id) 
	{
		if(this.directoryEntries.get(position).getRealString().equals("..")) 
		{
			upOneLevel();
		}
		else {
			File clickedFile = null;
			switch(this.displayMode) 
			{
			case RELATIVE:
				clickedFile = new File(this.currentDirectory.getAbsolutePath()
						+ this.directoryEntries.get(position).getRealString());
				break;
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(position).getRealString());
				break;
			}
			if(clickedFile != null)
				this.browseTo(clickedFile);
		}




	}


	/**
	 * At the root getParent is null and nothing happens.
	 */
	private void upOneLevel(){
		if(this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}


}
