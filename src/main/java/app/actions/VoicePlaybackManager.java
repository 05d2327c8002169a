/*
 * Manages voice-note files in a voice-playback cache directory. It tracks a recording in progress
 * (stream, temporary file, byte counts) and a current playback file with its MediaPlayer.
 * importRecording first calls stopPlayback, then moves the given file to note-<id>.bin and makes
 * it current. stopPlayback releases the player and deletes the current file, so a note file lasts
 * only until playback stops or another import. clearRecording discards the recording state
 * independently of playback.
 */
package app.actions;

import android.content.Context;
import android.media.MediaPlayer;

import app.io.FileAccessException;
import app.io.FileTransferException;
import app.strings.StringHelper;
import app.util.StreamCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class VoicePlaybackManager {
   public final File playbackDir;
   public String currentId;
   public long bytesWritten;
   public long expectedBytes;
   public FileOutputStream outputStream;
   public File tempFile;
   public String currentName;
   public File currentFile;
   public float playbackSpeed;
   public MediaPlayer player;

   public VoicePlaybackManager(Context context) {
      File dir = new File(context.getCacheDir(), "voice-playback");
      // The mkdirs result is ignored; an existing directory is fine.
      dir.mkdirs();
      this.playbackDir = dir;
      this.currentId = "";
      this.currentName = "";
      this.playbackSpeed = 1.0F;
   }

   public final void clearRecording() {
      try {
         if (this.outputStream != null) {
            this.outputStream.close();
         }
      } catch (Throwable ignored) {
      }

      this.outputStream = null;

      try {
         if (this.tempFile != null) {
            // Deleting the temporary file discards any partial recording; close and delete errors
            // are ignored.
            this.tempFile.delete();
         }
      } catch (Throwable ignored) {
      }

      this.tempFile = null;
      this.currentId = "";
      this.bytesWritten = 0L;
      this.expectedBytes = 0L;
   }

   // Moves the file into the playback directory, copying it when a rename is not possible.
   public final void importRecording(String id, File source) {
      try {
         // Stopping first releases the player and deletes the previous note, even when it has the
         // same name as the target.
         this.stopPlayback();
         // For example, id "42" gives note-42.bin in the playback directory.
         File target = new File(this.playbackDir, StringHelper.concat("note-", id, ".bin"));
         if (target.exists()) {
            target.delete();
         }

         // When renameTo fails, for example because the source sits on another filesystem, the
         // code falls back to copying.
         if (!source.renameTo(target)) {
            if (!source.exists()) {
               throw new FileAccessException(source, null, "The source file doesn't exist.");
            }

            // The target is checked again because the earlier delete result was ignored.
            if (target.exists() && !target.delete()) {
               throw new FileAccessException(source, target, "Tried to overwrite the destination, but failed to delete it.");
            }

            if (source.isDirectory()) {
               if (!target.mkdirs()) {
                  throw new FileTransferException(source, target, "Failed to create target directory.");
               }
            } else {
               File parent = target.getParentFile();
               if (parent != null) {
                  parent.mkdirs();
               }

               FileInputStream input = new FileInputStream(source);

               try {
                  FileOutputStream output = new FileOutputStream(target);

                  try {
                     byte[] buffer = new byte[8192];

                     // read returns -1 at end of stream; a zero-length read just loops again.
                     for(int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                     }
                  } catch (Throwable error) {
                     StreamCloser.closeFinally(output, error);
                     throw error;
                  }

                  output.close();
               } catch (Throwable error) {
                  StreamCloser.closeFinally(input, error);
                  throw error;
               }

               input.close();
            }

            // The source is removed only after a successful copy, which completes the move; the
            // result of delete is ignored.
            source.delete();
         }

         // These are set only on success; on failure they keep the cleared values left by
         // stopPlayback.
         this.currentName = id;
         this.currentFile = target;
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   /**
    * Because the method is synchronized, a completion callback and other callers cannot tear down
    * the player at the same time.
    */
   public final synchronized void stopPlayback() {
      try {
         if (this.player != null) {
            // Stop and release sit in separate try blocks, so a stop that throws in a bad player
            // state still lets release run.
            this.player.stop();
         }
      } catch (Throwable ignored) {
      }

      try {
         if (this.player != null) {
            this.player.release();
         }
      } catch (Throwable ignored) {
      }

      this.player = null;

      try {
         if (this.currentFile != null) {
            this.currentFile.delete();
         }
      } catch (Throwable ignored) {
      }

      this.currentFile = null;
      this.currentName = "";
      // The speed returns to its default, so the next note starts at normal speed.
      this.playbackSpeed = 1.0F;
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
