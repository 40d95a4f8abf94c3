package com.alnoria.rokplayer.android.util;

import android.content.Context;

import com.alnoria.rokplayer.util.filegrabber.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtil implements FileHandler
{
   private static String filePath = null;
   private static ArrayList<String> hiddenFiles = null;
   
   private Context context;

   static
   {
      hiddenFiles = new ArrayList<String>( 1 );
      hiddenFiles.add( "channel_config.dat" );
   }
   
   public FileUtil(Context context)
   {
      this.context = context;
   }

   /**
    * deletes a file
    *
    * @param   filename String
    * @return  boolean true is the file was successfully deleted or false
    *          if it failed
    */
   public boolean deleteFile(String filename)
   {
      return context.deleteFile( filename );
   }

   /**
    * checks if a file exists
    *
    * @param   filename String
    * @return  boolean true is the file exists or false if it doesn't
    */
   public boolean fileExists( String filename )
   {
      return (new File(getFilePath() + filename)).exists();
   }

   /**
    * creates a new file and writes the contents
    * If the file already exists, the existing file will be overwritten
    *
    * @param filename String file name
    * @param bytes byte[] file content to write
    * @throws IOException throws an IOException if there was an error writing to the file
    */
   public void writeFile(String filename, byte[] bytes) throws IOException
   {
      FileOutputStream fos = null;
      try
      {
         fos = context.openFileOutput(filename,
                                                       Context.MODE_PRIVATE);
         fos.write(bytes);

         fos.flush();
      }
      catch(IOException ioe)
      {
         throw ioe;
      }
      finally
      {
         if (fos != null)
         {
            fos.close();
         }
      }
   }

   /**
    * retrieves a list of files
    * The names in the String array should be used when passing in the filename
    * when creating a new FileInputStream.
    *
    * @return String[] a list of files
    */
   public String[] listFiles()
   {
      String[] fileList = context.fileList();
      ArrayList<String> fileListExcludingHidden = new ArrayList<String>( fileList.length );
      
      for ( int i = 0; i < fileList.length ; i++)
      {
         if( !hiddenFiles.contains(fileList[i]) )
         {
            fileListExcludingHidden.add( fileList[i] );
         }
      }
      fileListExcludingHidden.trimToSize();

      return fileListExcludingHidden.toArray( new String[fileListExcludingHidden.size()] );
   }

   public String getFilePath()
   {
      if(filePath == null)
      {
         filePath = context.getFilesDir().getAbsolutePath() + "/";
      }
      return filePath;
   }
}
