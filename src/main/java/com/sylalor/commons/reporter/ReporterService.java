/*
 * One setup hook for a reporting service; @Keep shields it from shrinking.
 */
package com.sylalor.commons.reporter;

import androidx.annotation.Keep;

@Keep
public interface ReporterService {

    void initializeService();

}
