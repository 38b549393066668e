/*
 * Wraps either a plain file or a storage-framework document behind one set of file operations. A
 * plain file is held as a FileData snapshot of name, size and time, and it also carries a
 * DocumentFile for listing, reading and deleting. A document is held as a DocFileData, which is
 * either a bare DocumentFile or a row cached from listFiles. For a row, name, size, time and
 * directory state come from the query without asking the provider again. Each accessor checks the
 * plain-file form first, then the document form.
 */
package ta.smestorageg.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public class LocalFile {

    /**
     * Each constructor sets exactly one of these two fields; every method below branches on which
     * one is non-null.
     */
    FileData mFile;
    DocFileData mDocFile;

    public LocalFile(FileData file) {
        mFile = file;
    }

    public LocalFile(File file) {
        mFile = new FileData(file);
    }

    public LocalFile(DocumentFile docFile) {
        mDocFile = new DocFileData();
        mDocFile.mDocFile = docFile;
    }


    public LocalFile(DocFileData docFile) {
        mDocFile = docFile;
    }

    /**
     * Returns -1 when neither form is set. A document listed by listFiles answers from its cached
     * row; any other document asks the provider through DocumentFile.length on each call.
     */
    public long getSize() {
        if (mFile != null)
            return mFile.mSize;
        else if (mDocFile != null) {
            if (mDocFile.mIsDataSet) {
                return mDocFile.mSize;
            } else {
                return mDocFile.mDocFile.length();
            }
        } else {
            return -1;
        }
    }

    public String getName() {
        if (mFile != null)
            return mFile.mFileName;
        else if (mDocFile != null) {
            if (mDocFile.mIsDataSet) {
                return mDocFile.mFileName;
            } else {
                return mDocFile.mDocFile.getName();
            }
        } else {
            return null;
        }
    }


    /**
     * Path of a plain file; null for a storage-framework document.
     */
    public String getPath() {
        return (mFile != null && mFile.mFile != null) ? mFile.mFile.getPath() : null;
    }

    public LocalFile getParent() {
        if (mFile != null) {

            // For a plain file the parent comes from FileData.getParent, so it is null only at "/"
            // or for a path without a slash.
            FileData fd = mFile.getParent();
            return (fd != null) ? new LocalFile(fd) : null;
        } else if (mDocFile != null) {
            if (mDocFile.mIsDataSet) {

                // mParent is the directory whose listFiles produced this row, so the parent is
                // that same directory object, cached fields included.
                return new LocalFile(mDocFile.mParent);
            } else {
                // mIsDataSet stays false on the new DocFileData, so accessors on the result keep
                // querying df; the copied fields do not take over from it.
                DocumentFile df = getDocFileParent(mDocFile.mDocFile);
                if (df == null)
                    return null;

                DocFileData dfd = new DocFileData();
                dfd.mDocFile = df;
                dfd.mFileName = df.getName();
                dfd.mSize = df.length();
                dfd.mLastModified = df.lastModified();

                return new LocalFile(dfd);
            }
        } else {
            return null;
        }
    }

    /**
     * Same lookup order as getSize: cached row value for listed documents, a live lastModified
     * otherwise, and -1 when neither form is set.
     */
    public long getLastModified() {
        if (mFile != null)
            return mFile.mLastModified;
        else if (mDocFile != null) {
            if (mDocFile.mIsDataSet) {
                return mDocFile.mLastModified;
            } else {
                return mDocFile.mDocFile.lastModified();
            }
        } else {
            return -1;
        }
    }

    /**
     * Uses the document's own parent when it knows one. Otherwise, for a plain file, it cuts the
     * URI path at the last slash: "/a/b/c.txt" gives "/a/b". The result is then file-backed. It is
     * null when the path has no slash and for a storage-framework document without a known parent
     * (a tree root, a single document), whose content path names no folder.
     */
    static public DocumentFile getDocFileParent(DocumentFile current) {

        DocumentFile parent = current.getParentFile();
        if (parent != null)
            return parent;
        // no parent known: derive it from the URI path
        String path = current.getUri().getPath();
        int iPos = path.lastIndexOf("/");
        if (iPos == -1 || !ContentResolver.SCHEME_FILE.equals(current.getUri().getScheme()))
            return null;
        String parentPath = path.substring(0, iPos);
        return DocumentFile.fromFile(new File(parentPath));
    }

    public LocalFile[] listFiles(Context c) {
        if (mFile != null) {
            // Plain directories list through their DocumentFile; each child becomes a FileData
            // built from its URI path.
            DocumentFile[] docFiles = mFile.mDocFile.listFiles();
            LocalFile[] result = new LocalFile[docFiles.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = new LocalFile(new FileData(docFiles[i]));
            }
            return result;

        } else if (mDocFile != null) {
            ContentResolver contentResolver = c.getContentResolver();
            // This document's URI must be a tree URI: its document ID plus
            // buildChildDocumentsUriUsingTree address all its children in one provider query.
            Uri rootUri = mDocFile.mDocFile.getUri();
            String rootId = DocumentsContract.getDocumentId(rootUri);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, rootId);
            ArrayList<DocFileData> fileList = new ArrayList<>();
            Cursor childCursor = null;
            try {
                childCursor = contentResolver.query(childrenUri, new String []{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null);
                // Columns are read by position 0 to 4, which follows the projection order above;
                // reordering the projection means changing these indexes.
                while(childCursor.moveToNext()) {
                    String documentId = childCursor.getString(0);
                    String displayName = childCursor.getString(1);
                    long lastModified = childCursor.getLong(2);
                    long length = childCursor.getLong(3);
                    String mimeType = childCursor.getString(4);
                    // Child URIs built under the tree keep the tree's granted access;
                    // fromSingleUri wraps each child as a single document.
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
                    DocFileData dfd = new DocFileData();
                    dfd.mSize = length;
                    dfd.mFileName = displayName;
                    dfd.mDocFile = DocumentFile.fromSingleUri(c, docUri);
                    dfd.mCtx = c;
                    dfd.mLastModified = lastModified;
                    dfd.mIsDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                    // Setting mIsDataSet makes later getName, getSize, getLastModified and
                    // isDirectory use these row values instead of querying again.
                    dfd.mIsDataSet = true;
                    dfd.mParent = mDocFile;
                    fileList.add(dfd);
                }
            } catch (Exception e) {
            } finally {
                if (childCursor != null) {
                    try {
                        childCursor.close();
                    } catch (Exception ignore) {}
                }
            }

            LocalFile[] result = new LocalFile[fileList.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new LocalFile(fileList.get(i));
            }
            return result;
        } else {
            return null;
        }
    }

    public boolean canRead() {
        if (mFile != null) {
            return mFile.mDocFile.canRead();
        } else if (mDocFile != null)
            return mDocFile.mDocFile.canRead();
        else
            return false;
    }

    public boolean isDirectory() {
        if (mFile != null) {
            return mFile.mDocFile.isDirectory();
        } else if (mDocFile != null) {
            if (mDocFile.mIsDataSet) {
                return mDocFile.mIsDir;
            } else {
                return mDocFile.mDocFile.isDirectory();
            }
        } else {
            return false;
        }
    }

    public Uri getUri(Context c) {
        if (mFile != null) {
            if (mFile.mFile != null) {
                // The FileProvider authority is the app's package name plus ".provider", e.g.
                // "com.example" gives "com.example.provider".
                return FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", mFile.mFile);
            } else {
                return mFile.mDocFile.getUri();
            }
        } else if (mDocFile != null) {
            return mDocFile.mDocFile.getUri();
        } else {
            return null;
        }
    }

    /**
     * @return false when the file or document could not be renamed
     */
    public boolean renameTo(String name) {
        if (mFile != null) {
            if (mFile.mDocFile != null && mFile.mDocFile.renameTo(name)) {
                // the cached name and path follow the renamed file
                mFile = new FileData(mFile.mDocFile);
                return true;
            }
        } else if (mDocFile != null) {
            // mCtx is set only by listFiles, so documents built from a DocumentFile or returned by
            // getParent rename through DocumentFile itself.
            if (mDocFile.mCtx == null) {
                return mDocFile.mDocFile.renameTo(name);
            }
            // Listed children wrap a single document, which cannot rename itself, so the
            // provider is asked directly.
            try {
                return DocumentsContract.renameDocument(mDocFile.mCtx.getContentResolver(), mDocFile.mDocFile.getUri(), name) != null;
            } catch (Exception e) {
                // Provider failures leave as an unchecked IllegalStateException rather than a
                // false return.
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /**
     * Returns false only when neither form is set or the underlying DocumentFile reports failure.
     */
    public boolean delete() {
        if (mFile != null && mFile.mDocFile != null) {
            return mFile.mDocFile.delete();
        } else if (mDocFile != null) {
            return mDocFile.mDocFile.delete();
        }
        return false;
    }


    public class FileData {
        /**
         * All values are read once in the constructor, so size, name and time are a snapshot and
         * do not follow later changes to the file.
         */
        DocumentFile mDocFile;
        String mFileName;
        File mFile;
        long mSize;
        long mLastModified;

        FileData(File src) {
            mDocFile = DocumentFile.fromFile(src);
            mFileName = src.getName();
            mFile = src;
            mSize = mFile.length();
            mLastModified = src.lastModified();
        }
        FileData(DocumentFile src) {
            File file = new File(src.getUri().getPath());
            mDocFile = src;
            mFileName = file.getName();
            mFile = file;
            mSize = mFile.length();
            mLastModified = file.lastModified();
        }

        /**
         * Uses the document's known parent, else cuts the URI path at the last slash, so "/a/b"
         * gives "/a" and "/a" gives "/". It returns null for "/" and when the path has no slash.
         */
        FileData getParent() {
            DocumentFile parent = mDocFile.getParentFile();
            if (parent != null) {
                return new FileData(parent);
            }
            String path = mDocFile.getUri().getPath();
            int iPos = path.lastIndexOf("/");
            if (iPos == -1 || path.length() == 1)
                return null;
            String parentPath = iPos == 0 ? "/" : path.substring(0, iPos);
            return new FileData(new File(parentPath));
        }
    }

    /**
     * Cached values are meaningful only when mIsDataSet is true; mParent and mCtx are filled only
     * for rows produced by listFiles.
     */
    public class DocFileData {
        DocumentFile mDocFile;
        String mFileName;
        long mSize;
        long mLastModified;
        boolean mIsDir;
        boolean mIsDataSet;
        DocFileData mParent;
        Context mCtx;

    }


}
