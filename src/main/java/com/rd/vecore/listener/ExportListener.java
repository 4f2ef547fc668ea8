package com.rd.vecore.listener;

/**
 * Export progress callbacks.
 */
public interface ExportListener {

    void onExportStart();

    /**
     * @return false to cancel the export
     */
    boolean onExporting(int progress, int max);

    /**
     * @param result 0 or above on success, a negative error code otherwise
     */
    void onExportEnd(int result);
}
