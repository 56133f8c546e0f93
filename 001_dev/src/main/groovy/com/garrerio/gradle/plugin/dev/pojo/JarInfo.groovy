/*
 * Maven-style coordinates of one jar file, with what JarUtils reads from it and what the
 * DependenciesUtils checks and the module task mark on it. module is built from the current
 * version, so a repack suffix added later shows in it.
 */
package com.garrerio.gradle.plugin.dev.pojo

class JarInfo {

    enum Type { Pom, Filename }

    String groupId
    String artifactId
    String version
    File file
    Type type
    /** 父 pom 的 module */
    String parent
    int dependencies
    boolean signed
    /** 远程服务器是否存在，未检测时为 null */
    Boolean remote
    boolean repack
    boolean created

    JarInfo(String groupId, String artifactId, String version, File file, Type type) {
        this(groupId, artifactId, version, file, type, null, 0, false, null)
    }

    JarInfo(String groupId, String artifactId, String version, File file, Type type,
            String parent, int dependencies, boolean signed, Boolean remote) {
        this.groupId = groupId
        this.artifactId = artifactId
        this.version = version
        this.file = file
        this.type = type
        this.parent = parent
        this.dependencies = dependencies
        this.signed = signed
        this.remote = remote
    }

    String getModule() {
        "${groupId}:${artifactId}:${version}"
    }

    String getFilename() {
        file?.name
    }
}
