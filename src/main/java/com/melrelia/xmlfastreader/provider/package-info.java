/**
 * Declares version 1.0.0 of the provider package for OSGi package versioning.
 */
@Version("1.0.0")
package com.melrelia.xmlfastreader.provider;

import org.osgi.annotation.versioning.Version;
