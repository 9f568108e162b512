/*
 * Reads a copy sheet file as the package it is plus the copy sheet stored in one of its entries.
 * read opens the package, unlocks its encryption with the given password when needed, then reads
 * the entry text through the package's own IO interface and parses it, keeping the uri, package
 * and sheet together.
 */
package com.quasatro.survey.core.io;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QFileUtils;

import java.io.IOException;
import java.io.InputStream;

import utils.DataUriDecoder;

/**
 * A copy sheet file (.cpsx): the package that was played, with the copy sheet handed in as its
 * entry "copy_sheet.json".
 */
public class CPSXFile {
    public static final String ENTRY_COPY_SHEET = "copy_sheet.json";

    final String uriString;
    final QcmFile sourceQcmFile;
    final CopySheet copySheet;

    CPSXFile(String uriString, QcmFile sourceQcmFile, CopySheet copySheet) {
        this.uriString = uriString;
        this.sourceQcmFile = sourceQcmFile;
        this.copySheet = copySheet;
    }

    /**
     * Reads the file at uri; password opens its package's encryption protection.
     */
    public static CPSXFile read(String uri, String password) throws QException {
        try {
            QcmFile source = Quasatro.read(uri);
            // The password is tried only on encryption-protected packages; a wrong one stops
            // reading before any entry is opened.
            if (source.isEncryptionProtected() && !source.openEncryptionProtection(password))
                throw new SecurityManager.EncryptionException(source.getConfig().getEncryptionAlgorithm(),
                        new SecurityManager.SecurityException("The copy sheet file " + uri + " can't be opened without its password"));
            String json;
            // The entry is addressed as the file uri with the entry name as fragment;
            // try-with-resources closes the stream and whatever it holds open.
            try (InputStream in = source.getSystem().getIoInterface().openInputStream(QFileUtils.createURI(uri + "#" + ENTRY_COPY_SHEET))) {
                json = DataUriDecoder.readString(in);
            }
            return new CPSXFile(uri, source, CopySheet.from(json));
        } catch (QException e) {
            // QExceptions pass through unchanged, so only I/O and copy sheet parsing failures are
            // wrapped with the file's uri.
            throw e;
        } catch (IOException | app.exception.InvalidCopySheetException e) {
            throw new QException("Unable to read the copy sheet file " + uri, e);
        }
    }

    public String getUriString() {
        return uriString;
    }

    public QcmFile getSourceQcmFile() {
        return sourceQcmFile;
    }

    public CopySheet getCopySheet() {
        return copySheet;
    }
}
