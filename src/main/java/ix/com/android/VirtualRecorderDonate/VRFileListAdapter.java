/*
 * Supplies rows for a list of VRDirString entries, each row showing a type icon, the entry name
 * and its info text. getView resolves the icon by looking up a drawable name at run time. It
 * reuses a recycled row when the list passes one in and otherwise inflates the filelistrow layout.
 */
package ix.com.android.VirtualRecorderDonate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VRFileListAdapter extends BaseAdapter 
{
	/**
	 * Held by reference, so rows show whatever the caller's list holds at the moment they are
	 * drawn.
	 */
	List<VRDirString> mFilelist;
	Context mContext;

	public VRFileListAdapter(Context aContext, List<VRDirString> aFilelist)
	{
		mFilelist = aFilelist;
		mContext = aContext;
	}

	@Override
	public int getCount() {
		return mFilelist.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id follows the slot rather than the entry when the
		// list changes.
		return position;
	}

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	VRDirString vrfile = mFilelist.get(position);
    	
        // The generic file icon is the default; a directory or a recognised file ending replaces
        // it below.
        int resID = mContext.getResources().getIdentifier("filelistfile", "drawable", "ix.com.android.VirtualRecorderDonate");
    	
    	if(vrfile.isDir())
    	{
            resID = mContext.getResources().getIdentifier("filelistdir", "drawable", "ix.com.android.VirtualRecorderDonate");
    	}
    	else
    	{
    		// Only the last three characters are compared, ignoring case: "take.PCM" gets the mic
    		// icon and "song.mp3" the audio icon, while names shorter than three characters keep
    		// the default.
    		if(vrfile.mString.length()>=3)
    		{
    			String filenameending = vrfile.mString.substring(vrfile.mString.length()-3, vrfile.mString.length());
    			if(filenameending.equalsIgnoreCase("pcm"))
    			{
		            resID = mContext.getResources().getIdentifier("filelistfilemic", "drawable", "ix.com.android.VirtualRecorderDonate");
    			}
    			else if(filenameending.equalsIgnoreCase("mp3") || filenameending.equalsIgnoreCase("ogg") ||
    					filenameending.equalsIgnoreCase("wav") || filenameending.equalsIgnoreCase("m4a"))
    			{
		            resID = mContext.getResources().getIdentifier("filelistfileaudio", "drawable", "ix.com.android.VirtualRecorderDonate");
    			}
    		}
    	}
    	
        // A recycled row already holds the same child views, so only a null convertView needs
        // inflating.
        if (convertView == null) 
        {
    		LayoutInflater   mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    		// gets me the layout    
    		convertView = mInflater.inflate(R.layout.filelistrow, null); 

        }  
        
        ImageView icon = (ImageView) convertView.findViewById(R.id.ImageView01);
        icon.setImageResource(resID);
        
        
        TextView textstring = (TextView) convertView.findViewById(R.id.TextView01);
        
		String oFileNameString;
		// ".." is shown unchanged; other names lose one leading slash, so "/rec1.pcm" shows as
		// "rec1.pcm".
		if(vrfile.mString.equals("..")) oFileNameString = vrfile.mString;
		else
		{
			if(vrfile.mString.charAt(0) == '/') oFileNameString = vrfile.mString.substring(1);
			else oFileNameString = vrfile.mString;
		}
        textstring.setText(oFileNameString); 

        TextView textinfo = (TextView) convertView.findViewById(R.id.TextView02);
        textinfo.setText(mFilelist.get(position).mInfo); 

        return convertView;
    }

}
