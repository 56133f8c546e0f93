/*
 * Turns files under a documentation root into slash-separated relative paths and links, and
 * derives display names by dropping leading numeric segments and extensions. convertLink picks a
 * Markdown file for a directory and hands it to convertPath, which splits the path and passes each
 * segment through encodeName.
 */
package com.garrerio.gradle.plugin.document.util

import cn.hutool.core.convert.Convert
import cn.hutool.core.util.StrUtil

import java.util.regex.Pattern

class PathUtil {

    /**
     * 路径转换
     * @param root 文档目录
     * @param file 原始文件
     * @return 转换后的文件路径
     */
    static String convertPath(File root, File file) {
        // Removes the root's canonical path plus separator once, quoted so regex characters in it
        // are literal, then turns backslashes into slashes.
        String path = file.path.replaceFirst(Pattern.quote(root.canonicalPath + File.separator), '').replaceAll('\\\\', '/')
        List list = path.split('/') as List
        // Only the last segment of a regular file is flagged as a file name.
        path = list.collect { encodeName(it, file.isFile() && it == list.last()) }.join('/')
        return path
    }

    /**
     * 链接转换
     * @param root 文档目录
     * @param file 原始文件
     * @return 转换后的链接
     */
    static String convertLink(File root, File file) {
        File mdFile = null
        if (file.isFile()) {
            mdFile = file
        } else {
            if (new File(file.path, 'README.md').exists()) {
                mdFile = new File(file.path, 'README.md')
            } else {
                List tree = []
                file.eachFileRecurse { tree << it }
                tree = sort(tree)
                // 取排序后第一个 Markdown 文件
                for (item in tree) {
                    if (item.isFile() && item.name.toLowerCase().endsWith('.md')) {
                        mdFile = item
                        break
                    }
                }
            }
        }
        // Null when a directory holds no Markdown file anywhere below it.
        return mdFile ? convertPath(root, mdFile) : null
    }

    static String convertName(String name, boolean isFile, Object keepSerialNumber) {
        name = Convert.toStr(name, '')
        String[] arr = name.split('\\.')
        // 去掉开头的数字序号(除非保留),文件再去掉扩展名
        int start = keepSerialNumber ? 0 : arr.findIndexOf { !StrUtil.isNumeric(it) }
        int end = isFile ? arr.length - 2 : -1
        // 名称只有数字序号时保留序号
        if (start < 0 || (isFile && start > end)) {
            start = 0
        }
        arr[start..end].join('.')
    }

    static String encodeName(String name, boolean isFile) {
        name
    }

    /**
     * 文件夹排序
     */
    static List<File> sort(List<File> files) {
        // Version comparison orders numeric parts numerically, so "2" precedes "10"; the list is
        // sorted in place and returned.
        files.sort { a, b -> StrUtil.compareVersion(a.path, b.path) }
        files
    }
}
