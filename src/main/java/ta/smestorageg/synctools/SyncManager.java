/*
 * Keeps local folders and cloud folders in step, using small dot files as record stores that
 * DotSyncDB reads and writes. The base folder's dirs file pairs each local path with a cloud
 * folder id and its last result; inside each synced folder, per-file records hold the local and
 * remote timestamps seen at the last transfer. syncFolders locks the folder, holds a wake lock,
 * runs syncDev2Cloud (queued remote deletes, then a per-file decision from getFileState, recursing
 * into subfolders), then syncCloud2Dev (fetches remote files missing locally), and records the
 * outcome. Per-file failures are gathered as paths and thrown as one message after both locks are
 * released. syncPicturesFolder is an upload-only variant, and the MediaStore helpers locate image
 * folders.
 */
package ta.smestorageg.synctools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.PicUploadListener;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;
import ta.smestorageg.xml.dataobjects.FileListData;

/**
 * Every member is static; all state between calls lives in the dot files and in the caller's
 * SyncFolderData.
 */
public class SyncManager {

    /**
     * Per-folder file of file sync records; a file's record is removed when it is marked for
     * delete or deleted locally after a remote delete, and deleteSyncDirs removes the whole file.
     */
    static final String SYNC_FILE_NAME = ".sync_ten";
    /**
     * Lives in the base folder, with one record per paired folder keyed by its local path.
     */
    static final String DIRS_FILE_NAME = ".sync_dirs_ten";
    /**
     * Its mere existence marks a sync in progress on the folder that holds it.
     */
    static final String LOCKS_FILE_NAME = ".sync_locs_ten";
    /**
     * Names queued by markFileForDelete; deleteMarkedFiles reads them at the next syncDev2Cloud
     * and then deletes this file.
     */
    static final String SYNC_DEL_FILE_NAME = ".syncs_deletes_ten";
    /**
     * Public, unlike the current names, so code outside this class can refer to them.
     */
    public static final String OLD_SYNC_FILE_NAME = ".syncs9";
    public static final String OLD_DIRS_FILE_NAME = ".sync_dirs9";
    /**
     * getFileState returns only SYNCED, MISSING, LOCAL_UPDATED, REMOTE_UPDATED and REMOTE_DELETED;
     * any other code would take the default branch in syncDev2Cloud and count as success with no
     * transfer.
     */
    static final int STATE_SYNCED = 7;
    static final int STATE_MISSING = 1;
    static final int STATE_LOCAL_UPDATED = 2;
    static final int STATE_REMOTE_UPDATED = 3;
    static final int STATE_CONFLICT = 4;
    static final int STATE_IGNORED = 5;
    static final int STATE_SKIPPED = 6;
    static final int STATE_REMOTE_DELETED = 8;
    static final int STATE_LOCAL_DELETED = 9;

    /**
     * Results keep the order of the records DotSyncDB returns; an empty record list gives a
     * zero-length array rather than null.
     */
    public static SyncFolderData[] getSyncedFolders ( String baseFolderPath )
        throws Exception
    {
        // Runs on every call and before the dirs file is read, so the read sees whatever the
        // migration wrote.
        SyncFoldersMigrator.doMigrate( baseFolderPath );

        File recordsFile = new File ( baseFolderPath, DIRS_FILE_NAME);
        Vector<String> dataStrings = DotSyncDB.getRecords ( recordsFile );
        SyncFolderData [] res = new SyncFolderData[ dataStrings.size() ];
        for ( int i = 0; i < res.length; i++)
            res[i] = SyncFolderData.fromDataString ( dataStrings.elementAt(i) );

        return res;
    }

    /**
     * Returns true only when a new pairing record was written.
     */
    public static boolean addFolderForSync ( String baseFolderPath, String localPath, String remoteID )
        throws Exception
    {
        File recordsFile = new File ( baseFolderPath, DIRS_FILE_NAME );
        // A folder already paired keeps its stored remote id.
        if ( DotSyncDB.hasRecord ( recordsFile, localPath ) )
            return false;
        String dataStr = new SyncFolderData ( localPath, remoteID ).toDataString();
        DotSyncDB.addRecord ( recordsFile, dataStr, localPath );
        return true;
    }

    /**
     * The name is queued in the file's own parent folder, so the remote delete happens only when
     * that folder is synced and sent to the cloud folder paired with it.
     */
    public static void markFileForDelete ( File localFile )
        throws Exception
    {
        File syncFolder = localFile.getParentFile();
        File recordsFile = new File ( syncFolder, SYNC_DEL_FILE_NAME);
        DotSyncDB.addRecord(recordsFile, localFile.getName(), localFile.getName());
        // Its sync record goes, so a new file of that name is uploaded later, not taken as deleted.
        DotSyncDB.removeRecord(new File(syncFolder, SYNC_FILE_NAME), localFile.getName());
    }

    /**
     * Changes the caller's object in place, then writes it back under its local path, the same key
     * addFolderForSync and removeFolderForSync use.
     */
    public static void updateSyncFolder ( String baseFolderPath, SyncFolderData syncFolderData, boolean success )
        throws Exception {

        // 2 = last sync succeeded, 1 = last sync failed
        if ( success )
            syncFolderData.mLastSyncRes = 2;
        else syncFolderData.mLastSyncRes = 1;

        // Wall-clock milliseconds of this call, not of any file.
        syncFolderData.mLastSyncDTS = System.currentTimeMillis();

        File recordsFile = new File ( baseFolderPath, DIRS_FILE_NAME);
        DotSyncDB.addRecord ( recordsFile, syncFolderData.toDataString(), syncFolderData.mLocalPath );
    }

    /**
     * A file with no record comes back with both timestamps at -1, which getFileState reads as
     * never synced because its checks need values above zero.
     */
    public static SyncRecord getSyncRecord ( File localFile )
        throws IOException
    {
        String recordDS = DotSyncDB.getRecord ( localFile.getParent(), localFile.getName() );
        if ( recordDS == null)
            return new SyncRecord( localFile.getName(), -1, -1);

        return SyncRecord.fromDataString( recordDS );
    }

    /**
     * Compares the file's mtime and the remote modified time against the times stored at the last
     * transfer. Example with record local 1000, remote 5000: local 1500 and remote 5000 gives
     * LOCAL_UPDATED; local 1000 and remote 6000 gives REMOTE_UPDATED; local 1500 and remote 5800
     * gives REMOTE_UPDATED, since 800 exceeds 500.
     */
    static int getFileState(File localFile, CloudFileInfo remoteFile, boolean processRemoteDel )
            throws IOException
    {
        SyncRecord syncRecord = getSyncRecord(localFile);

        long fakeFileTS = localFile.lastModified(); // note this could be zero if it is deleted or does not exist
        // -1 also matches the remote time of a missing record, but this value is only compared
        // when remoteFile is non-null.
        long remoteMTS = remoteFile != null ? remoteFile.getModified() : -1;

        if (remoteFile == null) {
            // if del sync is enabled, then mark it as remote deleted
            // provided it was already synced at least once before
            if ( processRemoteDel == true ) {
                if ( syncRecord.mLocalDTS > 0 && syncRecord.mRemoteDTS > 0 )
                    return STATE_REMOTE_DELETED;
                else return STATE_MISSING; // just never synced yet before
            }
            else return STATE_MISSING;
        }
        else if ( fakeFileTS < syncRecord.mLocalDTS ) fakeFileTS = syncRecord.mLocalDTS;

        // With no record both stored times are -1, so an existing file on both sides reaches the
        // distance test and the larger timestamp wins: local 1500 against remote 5000 gives
        // distances 1501 and 5001, so the remote copy is downloaded.
        if ( fakeFileTS > syncRecord.mLocalDTS && remoteMTS == syncRecord.mRemoteDTS)
            return STATE_LOCAL_UPDATED;
        else if ( fakeFileTS == syncRecord.mLocalDTS && remoteMTS > syncRecord.mRemoteDTS)
            return STATE_REMOTE_UPDATED;
        else if ( fakeFileTS == syncRecord.mLocalDTS && remoteMTS == syncRecord.mRemoteDTS)
            return STATE_SYNCED;
        // both updated, the side that moved further from the recorded time wins
        else if ( Math.abs(syncRecord.mRemoteDTS - remoteMTS) > Math.abs(syncRecord.mLocalDTS - fakeFileTS) )
            return STATE_REMOTE_UPDATED;
        else return STATE_LOCAL_UPDATED;
    }

    /**
     * Linear scan with an exact, case-sensitive name match; the first match wins and null means
     * the name is absent. syncDev2Cloud and syncDevPicture call it once per local entry.
     */
    static CloudFileInfo getCloudFile(FileListData remoteFolder, String name) {
        for (int i = 0; i < remoteFolder.mCloudFiles.length; i++)
            if (name.equals(remoteFolder.mCloudFiles[i].getFileName()))
                return remoteFolder.mCloudFiles[i];
        return null;
    }

    /**
     * Any failure, including a rejected name, is logged and turned into false, so callers only see
     * the boolean. On success the record holds the saved file's mtime and the remote time, so the
     * next getFileState sees SYNCED.
     */
    static boolean doDownloadFile ( SettingsStore settingsStore, CloudFileInfo remoteFile, String localFolderPath, BaseActivity activity ) throws Exception {
        InputStream is = null;

        try {

            String fileName = remoteFile.getFileName();
            // A remote name such as "../x" resolves outside the folder and is refused before any
            // bytes are fetched.
            if ( !isInsideFolder( new File( localFolderPath ), new File( localFolderPath, fileName ) ) )
                throw new IOException( "Invalid file name: " + fileName );
            if (activity != null)
                activity.updateWait ( settingsStore.getContext().getString(R.string.Downloadstarting )  + " " +  fileName);

            is = ServerCalls.getFileBytes(
                    settingsStore,
                    remoteFile.getID(),
                    null,
                    settingsStore.getContext().getString(R.string.FileNotFound),
                    settingsStore.getContext().getString(R.string.StorageProviderresponds)
            );

            FileUtils.saveAs(localFolderPath, fileName, is);
            // first create sync object
            long localMS = (new File(localFolderPath, fileName)).lastModified();
            long remoteMS = remoteFile.getModified();
            SyncRecord syncRecord = new SyncRecord(fileName, localMS, remoteMS);

            // record the sync state of the downloaded file
            DotSyncDB.addRecord( localFolderPath, syncRecord );

        }
        catch ( Exception  ex )
        {
            SMELogger.addLog(activity, "syncCloudAddedFile11", ex);
            return false;
        }
        finally {
            // Runs whether or not the save succeeded, and a failing close cannot change the
            // result.
            if ( is != null ) try {is.close();} catch ( Exception ex ){}
        }
        return true;
    }

    /**
     * No exception leaves this method; any failure yields false and nothing is logged here. A null
     * activity just skips the progress text.
     */
    static boolean doUploadFile ( SettingsStore settingsStore, File file, String cloudFilder, BaseActivity baseActivity, String desc ) {
        try {
            if ( baseActivity != null )
                baseActivity.updateWait( settingsStore.getContext().getString(R.string.Uploading)  + " " +  file.getName() );

            // upload the file to cloud and record the sync in the sync file
            CloudFileInfo info = ServerCalls.doSimpleUpload( settingsStore, cloudFilder, file.getAbsolutePath(), file.getName(), null, desc );
            // Storing the local mtime together with the server's reported time makes the next pass
            // see both sides unchanged.
            long localMS = file.lastModified();
            long remoteMS = info.getModified();
            SyncRecord syncRecord = new SyncRecord(file.getName(), localMS, remoteMS);
            DotSyncDB.addRecord(file.getParent(), syncRecord);
        } catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Handles files present locally: each name is looked up in one listing of the cloud folder
     * taken at the start, and subfolders recurse with their own listing. Errors on single files
     * are appended to filesWithErrs and the loop goes on; exceptions from listing or folder
     * lookups propagate.
     */
    static void syncDev2Cloud (
            SettingsStore settingsStore,
            String localFolderPath,
            String cloudFolderID,
            BaseActivity baseActivity,
            Vector<String> filesWithErrs
    ) throws Exception {

        File localFolder  = new File ( localFolderPath );
        String [] localFiles = localFolder.list();

        FileListData cloudFolderFiles = ServerCalls.getCloudDir(settingsStore, cloudFolderID, false, true, true);

        // start by deleting remote files that are marked for deletion
        deleteMarkedFiles ( settingsStore, localFolderPath, cloudFolderID );

        for ( int i = 0; i < localFiles.length; i++ ) {

            // Skips the sync's own record files, which all start with a dot, and any other hidden
            // entries.
            if ( localFiles[i].startsWith( "." ) )
                continue;

            File file = new File ( localFolderPath, localFiles[i] );
            CloudFileInfo remoteFile = getCloudFile( cloudFolderFiles, localFiles[i] );

            if ( file.isDirectory() )
            {
                String newCloudFolderID = null;

                // With no remote entry of that name, the id comes from the server by name under
                // the current cloud folder.
                if ( remoteFile == null )
                {
                    newCloudFolderID = ServerCalls.getSyncFolderID ( settingsStore, file.getName(), cloudFolderID );
                }
                else newCloudFolderID = remoteFile.getID();

                syncDev2Cloud(settingsStore, file.getAbsolutePath(), newCloudFolderID, baseActivity, filesWithErrs );
                continue;
            }

            boolean rc = false;
            // doDelOnSync decides whether a file missing remotely but synced before is deleted
            // locally or uploaded again.
            int state = getFileState(file, remoteFile, settingsStore.doDelOnSync() );

            switch ( state ) {

                case STATE_SYNCED: {
                    // do nothing
                    rc = true;
                    break;
                }

                // A never-synced file and a locally changed one are both uploaded.
                case STATE_MISSING:
                case STATE_LOCAL_UPDATED: {
                    rc = doUploadFile ( settingsStore, file, cloudFolderID, baseActivity, null );
                    break;
                }

                case STATE_REMOTE_DELETED: {
                    FileUtils.delete( file );
                    // The record goes too, so a new local file of that name is uploaded, not deleted.
                    DotSyncDB.removeRecord( new File( localFolderPath, SYNC_FILE_NAME ), file.getName() );
                    rc = true;
                    break;
                }

                case STATE_REMOTE_UPDATED: {
                    rc = doDownloadFile ( settingsStore, remoteFile, localFolderPath, baseActivity  );
                    break;
                }

                // Codes with no transfer are counted as success.
                default: {
                    rc = true;
                    break;
                }
            }

            // Paths are absolute so getFailedList can show the name and the caller can locate the
            // file.
            if ( !rc )
                filesWithErrs.add( file.getAbsolutePath() );
        }
    }

    /**
     * Only fills gaps: remote files with no local file of that name are downloaded, and remote
     * folders are created locally and walked. Local files that already exist are left alone here;
     * syncFolders runs this after syncDev2Cloud, which handled them.
     */
    static void syncCloud2Dev (
            SettingsStore settingsStore,
            String localFolderPath,
            String cloudFolderID,
            BaseActivity baseActivity,
            Vector<String> filesWithErrs
    )
            throws Exception {

        FileListData cloudFolderFiles = ServerCalls.getCloudDir(settingsStore, cloudFolderID, false, true, true);

        for ( int i = 0; i < cloudFolderFiles.mCloudFiles.length; i++ ) {
            CloudFileInfo remoteFile = cloudFolderFiles.mCloudFiles[i];
            File localFile = new File ( localFolderPath, remoteFile.getFileName() );
            // Checked for folders too, so a remote folder name resolving outside the tree is
            // neither created nor entered.
            if ( !isInsideFolder( new File( localFolderPath ), localFile ) ) {
                filesWithErrs.add ( localFile.getAbsolutePath() );
                continue;
            }


            if ( remoteFile.isDirectory() ) {
                // Created before recursing so downloads into it have a target.
                if ( !localFile.exists() )
                    localFile.mkdirs();
                // recursive time
                syncCloud2Dev( settingsStore, localFile.getAbsolutePath(), remoteFile.getID(), baseActivity, filesWithErrs );
            }

            else if ( !localFile.exists() ) {
                if ( !doDownloadFile ( settingsStore, remoteFile, localFolderPath, baseActivity ) )
                    filesWithErrs.add ( localFile.getAbsolutePath() );
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
     * separator keeps "/a/bc/x" from matching folder "/a/b", and the folder itself ("/a/b" against
     * "/a/b/") is not counted as inside.
     */
    private static boolean isInsideFolder ( File folder, File file ) throws IOException {
        String base = folder.getCanonicalPath();
        if ( !base.endsWith( File.separator ) )
            base = base + File.separator;
        return file.getCanonicalPath().startsWith( base );
    }

    /**
     * Each queued name is deleted by name in the given cloud folder; a failed delete is logged and
     * the loop moves on. The queue file is deleted afterwards in every case, so a failed name is
     * not tried again.
     */
    static void deleteMarkedFiles ( SettingsStore settingsStore,  String folderLocalPath, String cloudFolderID )
        throws Exception
    {
        File delListFile = new File ( folderLocalPath,  SYNC_DEL_FILE_NAME );
        Vector<String> filesToDel = DotSyncDB.getRecords(delListFile);
        String fileToDel;

        for ( int i = 0; i < filesToDel.size(); i++ ) {
            try {
                fileToDel  = filesToDel.elementAt(i);
                ServerCalls.deleteFileByName(settingsStore, fileToDel, cloudFolderID);
            }
            catch ( Exception ex )
            {
                SMELogger.addLog( settingsStore.getContext(), "deleteMarkedFiles", ex );
            }
        }
        try { new File( folderLocalPath,  SYNC_DEL_FILE_NAME ).delete(); } catch ( Exception ex ) {}
    }

    // removes the sync meta files from the folder tree
    static void deleteSyncDirs ( File rootFolder )  {
        try {
            // Depth-first, so subfolders are cleaned before this folder's own files; an exception
            // anywhere, such as a null listing, ends the walk quietly.
            File[] files = rootFolder.listFiles();
            for ( int i = 0; i < files.length; i++) {
                if ( files[i].isDirectory() )
                    deleteSyncDirs(files[i]);
            }

            // Only the sync records and the delete queue are removed; a lock file stays.
            try { new File ( rootFolder, SYNC_FILE_NAME ).delete(); } catch ( Exception ex ) {}
            new File ( rootFolder, SYNC_DEL_FILE_NAME ).delete();
        }catch ( Exception ex ) {}
    }

    /**
     * checks if it is a sync folder or not.
     */
    public static boolean isSyncFolder ( SettingsStore settingsStore, String localFolderPath ) throws Exception {
        // The path string is the key, the same one addFolderForSync stored.
        return DotSyncDB.hasRecord(new File(settingsStore.getBaseFolderPath(), DIRS_FILE_NAME), localFolderPath);
    }

    /**
     * After this, re-adding the folder starts with no file records, so every file is treated as
     * never synced.
     */
    public static void removeFolderForSync(String baseFolderPath, SyncFolderData sdata)
        throws Exception
    {
        File recordsFile = new File ( baseFolderPath, DIRS_FILE_NAME);
        DotSyncDB.removeRecord( recordsFile, sdata.mLocalPath );

        deleteSyncDirs ( new File ( sdata.mLocalPath ) );
    }

    /**
     * Throws if the lock file exists, otherwise creates it; callers release it with unlockFlder in
     * a finally block.
     */
    private static void lockFolder ( String localFolderPath )
        throws IOException
    {
        File lockFile = new File ( localFolderPath, LOCKS_FILE_NAME );
        if ( lockFile.exists() == true )
            throw new IOException ("Folder is locked for ongoing sync, please clear locks if needed (my syncs menu)" );
        lockFile.createNewFile();
    }

    /**
     * Does nothing when no lock file is present.
     */
    private static void unlockFlder ( String localFolderPath )
            throws IOException
    {
        File lockFile = new File ( localFolderPath, LOCKS_FILE_NAME );
        if ( lockFile.exists() == true )
            lockFile.delete();
    }

    /**
     * Any error while checking is reported as not locked.
     */
    public static boolean isLocked ( String path ) {
        try {
            return new File ( path, LOCKS_FILE_NAME ).exists();
        }
        catch ( Exception ex )
        {
            return false;
        }
    }

    /**
     * Non-reference-counted, so one release frees it however often it was acquired. Returns null
     * on any failure, which unlockDevice tolerates.
     */
    static PowerManager.WakeLock lockDevice(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TA_MY_LOC");
            wl.setReferenceCounted(false);
            wl.acquire();
            return wl;
        } catch (Exception ex)
        {}
        return null;
    }

    /**
     * Any exception, including one from a null lock, is ignored.
     */
    static void unlockDevice(PowerManager.WakeLock deviceWakeLock) {
        try {
            deviceWakeLock.release();
        }
        catch (Exception ex)
        {}
    }

    /**
     * Removes lock files from the given folder, from every paired folder, from the public DCIM
     * folder and from the configured picture folder. Steps after getSyncedFolders are skipped if
     * that call throws, since only the outer catch covers it.
     */
    public static void clearLocks ( Context context, String baseFolder) {
        try {
            // The argument's own lock goes first, so a caller passing a synced folder (the notes
            // folder) gets it cleared even if the records below cannot be read.
            unlockFlder( baseFolder );
            SyncFolderData[] syncFolders = getSyncedFolders(baseFolder);
            for (int i = 0; i < syncFolders.length; i++) {
                try { unlockFlder(syncFolders[i].mLocalPath); } catch (Exception ex) {}
            }

            File defPicfolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            try { unlockFlder( defPicfolder.getAbsolutePath() ); } catch ( Exception ex ) {}

            try { unlockFlder(new SettingsStore(context).getLocalPicFolder()); } catch (Exception ex) {
            }
        } catch (Exception ex) {}
    }

    /**
     * Runs one full sync of a paired folder. updateSyncFolder records success only when no file
     * failed. An exception from a server call skips updateSyncFolder and the end audit call,
     * though the finally block still releases both locks.
     */
    public static void syncFolders(
            SettingsStore settingsStore,
            SyncFolderData syncFolderData,
            BaseActivity baseActivity
    )
            throws Exception {
        String localFolderPath = syncFolderData.mLocalPath;
        String cloudFolderID = syncFolderData.mRemoteID;

        // The folder lock is only the presence of a lock file. A leftover file from an interrupted
        // run blocks every later sync until clearLocks removes it. It is taken before the wake
        // lock, so a locked folder leaves no wake lock held.
        SyncManager.lockFolder ( localFolderPath );
        PowerManager.WakeLock wakeLock = SyncManager.lockDevice( settingsStore.getContext() );
        Vector<String> filesWithErrs = new Vector<String>();
        try {
            ServerCalls.sendAuditLogSyncStart( settingsStore, syncFolderData.mRemoteID );
            // Local changes go up first; syncCloud2Dev then only downloads what is still missing
            // locally.
            SyncManager.syncDev2Cloud( settingsStore, localFolderPath, cloudFolderID, baseActivity, filesWithErrs );
            SyncManager.syncCloud2Dev( settingsStore, localFolderPath, cloudFolderID, baseActivity, filesWithErrs );
            SyncManager.updateSyncFolder(
                    settingsStore.getBaseFolderPath(),
                    syncFolderData,
                    filesWithErrs.isEmpty ()
            );
            ServerCalls.sendAuditLogSyncEnd( settingsStore, syncFolderData.mRemoteID );
        }
        finally {
            SyncManager.unlockDevice(wakeLock);
            SyncManager.unlockFlder( localFolderPath );
        }
        // Thrown after the finally block, so a caller catching it finds the folder unlocked.
        if ( filesWithErrs.size() > 0 )
            throw new Exception ( getFailedList ( settingsStore.getContext(), filesWithErrs ) );
    }

    /**
     * Starts with the localized header and adds one base name per line; ["/s/a/x.txt",
     * "/s/b/y.jpg"] becomes header + "\nx.txt\ny.jpg". Files with the same name in different
     * folders show up as identical lines.
     */
    static String getFailedList ( Context context, Vector<String> filesWithErrs ) {
        StringBuffer errStrBuff = new StringBuffer( context.getString(R.string.Followingsync) );
        for ( int i = 0; i < filesWithErrs.size(); i++ )
        {
            try {
                errStrBuff.append("\n");
                errStrBuff.append( ( new File ( filesWithErrs.elementAt(i) ) ).getName() );
            }catch ( Exception ex ) {}
        }
        return errStrBuff.toString();
    }

    /**
     * Same lock and wake-lock pattern as syncFolders, but upload only, with no folder record
     * update and no audit calls.
     */
    public static void syncPicturesFolder (
            SettingsStore settingsStore,
            File picturesFolder,
            String cloudFolderID,
            PicUploadListener picUploadListener
    )
            throws Exception {
        String localFolderPath = picturesFolder.getAbsolutePath();
        Vector<String> filesWithErrs = new Vector<String>();
        lockFolder(localFolderPath);
        PowerManager.WakeLock wakeLock = lockDevice( settingsStore.getContext() );
        try {
            syncDevPicture( settingsStore, localFolderPath, cloudFolderID, filesWithErrs, picUploadListener );
        }
        finally {
            unlockDevice(wakeLock);
            unlockFlder( localFolderPath );
        }
        if ( filesWithErrs.size() > 0 )
            throw new Exception ( getFailedList( settingsStore.getContext(), filesWithErrs ) );
    }

    /**
     * A file is uploaded only when the cloud folder has no entry of that name; timestamps are not
     * compared, so a changed picture already in the cloud is not sent again. Uploads pass a null
     * activity, so no progress text is shown.
     */
    static void syncDevPicture (
            SettingsStore settingsStore,
            String localFolderPath,
            String cloudFolderID,
            Vector<String> filesWithErrs,
            PicUploadListener picUploadListener
    )
            throws Exception
    {

        File localFolder = new File(localFolderPath);
        String[] localFiles = localFolder.list();
        FileListData cloudFolderFiles = ServerCalls.getCloudDir(settingsStore, cloudFolderID, false, true, true);

        for (int i = 0; i < localFiles.length; i++) {

            if (localFiles[i].startsWith("."))
                continue;

            File file = new File(localFolderPath, localFiles[i]);
            CloudFileInfo remoteFile = getCloudFile(cloudFolderFiles, localFiles[i]);

            if (file.isDirectory()) {
                String cloudSubFolderId = null;
                if (remoteFile == null)
                    cloudSubFolderId = ServerCalls.getSyncFolderID(settingsStore, file.getName(), cloudFolderID);
                else cloudSubFolderId = remoteFile.getID();
                syncDevPicture(settingsStore, file.getAbsolutePath(), cloudSubFolderId, filesWithErrs, picUploadListener);
                continue;
            }

            boolean rc = false;
            if (remoteFile == null) {
                // The listener hears before the upload starts, then exactly one of fileUploaded or
                // onErr.
                picUploadListener.uploadingFile(settingsStore.getContext(), file);
                rc = doUploadFile(settingsStore, file, cloudFolderID, null, "Phone Picture");
                if (rc == true)
                    picUploadListener.fileUploaded(settingsStore.getContext(), file);
                else picUploadListener.onErr(settingsStore.getContext(), file, null);
            } else {
                // just count it as uploaded already since it is already in cloud
                rc = true;
            }

            if (!rc)
                filesWithErrs.add(file.getAbsolutePath());
        }
    }

    /**
     * Maps each bucket display name to the parent folder of the first image row seen for it. Later
     * rows of the same bucket are ignored, so a name shared by two folders keeps only the first
     * folder; a row that throws is skipped.
     */
    public static HashMap<String, String> getAllShownImagesPath(Context ctx) {
        HashMap<String, String> imagesMap = new HashMap<String, String>();
        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        while (cursor.moveToNext()) {
            String imagePath = cursor.getString(0);
            String displayName = cursor.getString(1);
            try {
                if ( !imagesMap.containsKey(displayName) ) {
                    String folderPath = (new File(imagePath)).getParent();
                    imagesMap.put(displayName, folderPath);
                }
            } catch ( Exception ex ){}
        }
        cursor.close();
        return imagesMap;
    }

    /**
     * One per bucket display name. mImagesCount starts at 0 and rises only for later images, so a
     * bucket of 5 images holds 4; the comparison of buckets is not affected.
     */
    static class BucketInfo {
        String mBucketName = null;
        DocumentFile mFolder = null;
        /**
         * The value getCameraFolderSuggestion returns for the chosen bucket.
         */
        Uri mParentURI = null;
        int mImagesCount = 0;

        BucketInfo(String bucketName, DocumentFile parent) {
            mBucketName = bucketName;
            mFolder = parent;
        }
    }

    /**
     * Groups image rows by bucket display name, counting images per bucket, and returns the folder
     * Uri of the bucket with the most images, or null when no row produced one. The Uri comes from
     * DocumentFile.fromFile, so it is a file Uri.
     */
    public static Uri getCameraFolderSuggestion(Context ctx) {
        HashMap<String, BucketInfo> imagesMap = new HashMap<String, BucketInfo>();
        Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        while (cursor.moveToNext()) {
            String displayName = cursor.getString(2);
            Uri imgUri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    cursor.getInt(0));
            DocumentFile imgFile = DocumentFile.fromSingleUri( ctx, imgUri );
            try {
                DocumentFile parentFolder = null;
                Uri parentURI = null;
                if ( imgFile != null ) {
                    // A single-document Uri knows no parent; the folder comes from the image's
                    // path (DATA), as in getAllShownImagesPath.
                    parentFolder = DocumentFile.fromFile( new File( cursor.getString(1) ).getParentFile() );
                    parentURI = parentFolder.getUri();
                }

                // Rows whose DocumentFile could not be made are skipped.
                if (parentFolder == null)
                    continue;
                if (!imagesMap.containsKey(displayName)) {
                    BucketInfo bucketInfo = new BucketInfo(displayName, parentFolder);
                    bucketInfo.mParentURI = parentURI;
                    imagesMap.put(displayName, bucketInfo);
                } else {
                    BucketInfo bucketInfo = imagesMap.get(displayName);
                    bucketInfo.mImagesCount++;
                }
            } catch ( Exception ex ) {}
        }
        cursor.close();

        // the bucket with the most images is taken as the camera folder
        BucketInfo cameraBucket = null;
        for ( String bucketName :  imagesMap.keySet() )
        {
            BucketInfo bucket = imagesMap.get(bucketName);
            // Strictly greater is needed, so among tied buckets the first in HashMap iteration
            // order wins, and that order is not fixed.
            if ( cameraBucket == null || bucket.mImagesCount > cameraBucket.mImagesCount )
                cameraBucket = bucket;
        }
        if (cameraBucket != null)
            return cameraBucket.mParentURI;
        return null;
    }
}
