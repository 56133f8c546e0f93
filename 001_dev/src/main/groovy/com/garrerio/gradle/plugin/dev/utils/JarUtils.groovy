/*
 * Builds Maven-style coordinate records (JarInfo) for jar files, either from the pom.properties
 * packed inside a jar or by parsing the file name. getLibs tries getPomByProperties first and
 * falls back to getPomByFilename. On success, getPomByProperties also calls getParent,
 * getDependenciesCount and isSigned, and each of these opens the same jar again on its own. The
 * methods share no state, and read or parse failures are printed and returned as null, 0 or false
 * instead of being thrown.
 */
package com.garrerio.gradle.plugin.dev.utils

import cn.hutool.core.io.IoUtil
import cn.hutool.core.util.XmlUtil

import com.garrerio.gradle.plugin.dev.pojo.JarInfo

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.w3c.dom.Element
import org.w3c.dom.NodeList

class JarUtils {

    /**
     * 根据java生成的properties获取jar坐标信息
     */
    public static JarInfo getPomByProperties(File file) {
        JarFile jarFile = null
        try {
            // The extension check ignores case. A null file, a missing file or a non-jar file
            // returns null without opening anything.
            if (file != null && file.isFile() && file.name.toLowerCase().endsWith(".jar")) {
                jarFile = new JarFile(file)
                Enumeration<JarEntry> jarEntryEnum = jarFile.entries()
                while (jarEntryEnum.hasMoreElements()) {
                    JarEntry jarEntry = jarEntryEnum.nextElement()
                    // An entry such as META-INF/maven/g/a/pom.properties matches by suffix.
                    // Entries missing any of the three keys are skipped and the scan goes on, so
                    // the first complete one wins.
                    if (jarEntry.name.endsWith("pom.properties")) {
                        Properties properties = new Properties()
                        properties.load(jarFile.getInputStream(jarEntry))
                        String groupId = properties.getProperty("groupId", "")
                        String artifactId = properties.getProperty("artifactId", "")
                        String version = properties.getProperty("version", "")

                        if ("" != groupId && "" != artifactId && "" != version) {
                            // The safe-navigation call leaves module null when getParent finds no
                            // complete parent block.
                            return new JarInfo(groupId, artifactId, version, file, JarInfo.Type.Pom,
                                getParent(file)?.module,
                                getDependenciesCount(file),
                                isSigned(file), null)
                        }
                    }
                }
            }
            return null
        } catch (Exception e) {
            println("error: " + file.name)
            e.printStackTrace()
            return null
        } finally {
            // Runs on every path, including the early return from inside the loop, so the jar is
            // closed once the result is built.
            if (jarFile != null) {
                try {
                    jarFile.close()
                } catch (Exception e) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 根据文件名获取jar信息
     */
    public static JarInfo getPomByFilename(File file, String defaultGroupId, String defaultVersion) {
        // "fastjson-1.2.24.jar"
        if (file != null && file.isFile()) {
            String artifactId = file.name
            String version = defaultVersion

            // 将文件名看做 artifactId-version.jar
            Matcher m = Pattern.compile("(.*?)-[Vv]?(\\d.*)(?=\\.[Jj][Aa][Rr]\$)").matcher(file.name)
            if (m.find()) {
                version = m.group(2)
                artifactId = m.group(1)
            } else {
                // 将文件名看做 artifactId.jar
                m = Pattern.compile("(.*)\\.[Jj][Aa][Rr]").matcher(file.name)
                if (m.find()) {
                    artifactId = m.group(1)
                }
            }
            // When defaultGroupId is null or empty, the artifactId is reused as the group. Records
            // built from file names carry no parent module and a dependency count of 0.
            return new JarInfo(defaultGroupId ? defaultGroupId : artifactId, artifactId, version ?: defaultVersion, file, JarInfo.Type.Filename, null, 0, isSigned(file), null)
        }
        return null
    }

    /**
     * 根据pom.xml信息获取父pom
     */
    public static JarInfo getParent(File file) {
        JarFile jarFile = null
        try {
            if (file != null && file.isFile() && file.name.toLowerCase().endsWith(".jar")) {
                jarFile = new JarFile(file)
                Enumeration<JarEntry> jarEntryEnum = jarFile.entries()
                String groupId = null
                String artifactId = null
                String version = null
                // The coordinate variables live outside the loop, so a later pom.xml whose parent
                // block has a tag overwrites the value taken from an earlier one.
                while (jarEntryEnum.hasMoreElements()) {
                    JarEntry jarEntry = jarEntryEnum.nextElement()
                    if (jarEntry.name.endsWith("pom.xml")) {
                        String xml = IoUtil.readUtf8(jarFile.getInputStream(jarEntry))
                        // remove bom
                        xml = xml.substring(xml.indexOf("<"))
                        // &nbsp; is not one of XML's predefined entities, so it is rewritten as a
                        // numeric character reference to let the parser accept HTML-style POMs.
                        xml = xml.replaceAll("&nbsp;", "&#160;")
                        Element root = XmlUtil.getRootElement(XmlUtil.parseXml(xml))

                        // getElementsByTagName searches every descendant, and only the first
                        // parent element in document order is read.
                        NodeList parents = root.getElementsByTagName("parent")
                        if (parents.length > 0) {
                            // Only direct children are checked by name, so whitespace text nodes
                            // are passed over.
                            parents.item(0).childNodes.each {
                                if (it.nodeName == "groupId") {
                                    groupId = it.textContent
                                }
                                if (it.nodeName == "artifactId") {
                                    artifactId = it.textContent
                                }
                                if (it.nodeName == "version") {
                                    version = it.textContent
                                }
                            }
                        }
                    }
                }
                // Uses Groovy truth, so an empty tag value counts as missing. The parent record
                // has no file.
                if (groupId && artifactId && version) {
                    return new JarInfo(groupId, artifactId, version, null, JarInfo.Type.Pom)
                }
            }
            return null
        } catch (Exception e) {
            println("error: " + file.name)
            e.printStackTrace()
            return null
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close()
                } catch (Exception e) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 根据pom.xml信息获取依赖信息
     */
    public static int getDependenciesCount(File file) {
        JarFile jarFile = null
        try {
            if (file != null && file.isFile() && file.name.toLowerCase().endsWith(".jar")) {
                jarFile = new JarFile(file)
                Enumeration<JarEntry> jarEntryEnum = jarFile.entries()
                while (jarEntryEnum.hasMoreElements()) {
                    JarEntry jarEntry = jarEntryEnum.nextElement()
                    if (jarEntry.name.endsWith("pom.xml")) {
                        String xml = IoUtil.readUtf8(jarFile.getInputStream(jarEntry))
                        // remove bom
                        xml = xml.substring(xml.indexOf("<"))
                        xml = xml.replaceAll("&nbsp;", "&#160;")
                        Element root = XmlUtil.getRootElement(XmlUtil.parseXml(xml))

                        // Counts the elements named dependencies directly under the POM's root,
                        // so those inside dependencyManagement, plugins or profiles are passed
                        // over. The first pom.xml with such an element decides the result.
                        List<Element> dependencies = XmlUtil.getElements(root, "dependencies")
                        if (dependencies.size() > 0) {
                            return dependencies.size()
                        }
                    }
                }
            }
            return 0
        } catch (Exception e) {
            println("error: " + file.name)
            e.printStackTrace()
            return 0
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close()
                } catch (Exception e) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 根据JarEntry信息判断jar是否有签名
     */
    public static boolean isSigned(File file) {
        JarFile jarFile = null
        try {
            // No null or extension check is done here, so a null or non-jar file throws inside the
            // try, prints a trace and ends at false.
            jarFile = new JarFile(file)
            Enumeration<JarEntry> jarEntryEnum = jarFile.entries()
            while (jarEntryEnum.hasMoreElements()) {
                JarEntry jarEntry = jarEntryEnum.nextElement()
                String checkName = jarEntry.name.toUpperCase()
                // Detects signature entries by suffix anywhere in the jar. Upper-casing the name
                // makes "cert.rsa" match too.
                if (checkName.endsWith(".SF") || checkName.endsWith(".DSA") || checkName.endsWith(".RSA")) {
                    return true
                }
            }
        } catch (Exception e) {
            e.printStackTrace()
        } finally {
            try {
                jarFile?.close()
            } catch (Exception e) {
                e.printStackTrace()
            }
        }
        return false
    }

    public static List<JarInfo> getLibs(List<File> jarFileList, String defaultGroup, String defaultVersion) {
        // A null or empty list gives a new empty list.
        if (!jarFileList || jarFileList.size() == 0) {
            return []
        }

        // Produces one element per input file, in the same order. An element is null when the file
        // is not a regular file.
        return jarFileList.collect {
            JarInfo dep = getPomByProperties(it)
            if (dep == null) {
                dep = getPomByFilename(it, defaultGroup, defaultVersion)
            }
            return dep
        }
    }
}
