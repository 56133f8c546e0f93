/*
 * Checked exception whose message the release task rethrows as is, unlike its other failures.
 */
package com.garrerio.gradle.plugin.dev.exception

class ReleaseCheckException extends Exception {
    // 构造函数，接受一个消息参数。调用 super(message) 来将消息传递给父类 Exception 的构造函数
    ReleaseCheckException(String message) {
        super(message)
    }
}
