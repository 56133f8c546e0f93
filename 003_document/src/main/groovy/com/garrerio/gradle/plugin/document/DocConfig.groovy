/*
 * Mutable settings bean whose defaults any caller can override through Groovy's generated property
 * setters.
 */
package com.garrerio.gradle.plugin.document

class DocConfig {

    String title = '在线文档'
    String description = '在线文档'
    String author = 'doc-vendor.example'
    String footer = 'Copyright &copy doc-vendor.example'
    /**
     * Both path defaults are relative and end with a slash.
     */
    String root = 'docs/'
    String output = 'build/document/'
    boolean keepSerialNumber = false
    boolean preview = true
}
