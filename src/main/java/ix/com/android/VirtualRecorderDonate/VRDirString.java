package ix.com.android.VirtualRecorderDonate;

public class VRDirString implements Comparable {
	
	String mString = "";
	String mInfo = "";
	
	private boolean mIsDir = false;
	
	VRDirString(String aString)
	{
		mString = aString; 
	}
	
	/**
	 * Directories sort before files, then names compare char by char. If one name is a prefix of
	 * the other, or either is empty, the directory flags and then the shorter name decide.
	 */
	@Override
	public int compareTo(Object o) {
		VRDirString comparator = (VRDirString)o;
		String compstring = comparator.getRealString();
		int complength = compstring.length();
		
		int returnvalue = 0;
		char corg;
		char ccomp;
		for(int i=0;(i<complength)&&(i<mString.length());i++)
		{
			if(isDir() && !comparator.isDir())  {returnvalue = -1; break;}
			else if(!isDir() && comparator.isDir())  {returnvalue = 1; break;}
			corg = mString.charAt(i);
			ccomp = compstring.charAt(i);
			if(corg>ccomp) {returnvalue = 1; break;}
			else if(corg<ccomp) {returnvalue = -1; break;}
		}
		if(returnvalue == 0 && isDir() != comparator.isDir()) returnvalue = isDir() ? -1 : 1;
		else if(returnvalue == 0) returnvalue = mString.length() - complength;
		return returnvalue;
	}
	
	public boolean isDir()
	{
		return mIsDir;
	}
	
	public void setIsDirectory(boolean aIsDir)
	{
		mIsDir = aIsDir;
	}

	public void setInfo(String aString)
	{
		mInfo = aString; 
	}


	
	public String toString()
	{
		String oFileNameString;
		if(mString == "..") oFileNameString = mString;
		else
		{
			// Expects a non-empty name. A leading '/' is dropped and mInfo goes on a second line.
			if(mString.charAt(0) == '/') oFileNameString = mString.substring(1);
			else oFileNameString = mString;
			oFileNameString += "\n" + mInfo;
		}

		return oFileNameString;
	}
	
	public String getRealString()
	{
		return mString;
	}

}
