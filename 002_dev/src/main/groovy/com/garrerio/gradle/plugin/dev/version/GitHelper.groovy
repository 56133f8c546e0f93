/*
 * Opens a Git repository on disk as a JGit wrapper and attaches username/password credentials
 * taken from Gradle project properties. A credential applies when its URL is a prefix of a remote
 * URI. The overridden fetch, push, tag and pull commands then carry those credentials. When
 * nothing matches they run without any.
 */
package com.garrerio.gradle.plugin.dev.version

import org.eclipse.jgit.api.FetchCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.PullCommand
import org.eclipse.jgit.api.PushCommand
import org.eclipse.jgit.api.TagCommand
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryBuilder
import org.eclipse.jgit.lib.RepositoryCache.FileKey
import org.eclipse.jgit.transport.CredentialsProvider
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider
import org.eclipse.jgit.util.FS
import org.gradle.api.Project

class GitHelper extends Git {

    Project project

    String url
    String username
    String password

    /**
     * Set only by open when a property matches a remote URI; while null, the command overrides
     * fall back to the plain JGit commands.
     */
    CredentialsProvider credentialsProvider

    GitHelper(final Repository repo) {
        super(repo)
    }

    /**
     * Returns null when dir is null or does not exist.
     */
    static GitHelper open(final Project project, final File dir) {
        if (dir?.exists()) {
            FileKey key = FileKey.lenient(dir, FS.DETECTED)
            Repository db = new RepositoryBuilder().setFS(FS.DETECTED).setGitDir(key.file).setMustExist(true).build()
            GitHelper git = new GitHelper(db)
            git.project = project
            // The closure yields the remote's URI list, so find stops at the first remote with at
            // least one URI, and only that remote is matched.
            git?.remoteList()?.call()?.find { remote ->
                remote.URIs.each { uri ->
                    // Project properties named "git@..." hold "user:password@url"; "\:" and "\@" escape literal ':' and '@'
                    project.properties.keySet().findAll { it =~ /^git@.*/ }.each {
                        def matcher = project.properties.get(it).toString().replaceAll('\\\\:','\b').replaceAll('\\\\@','\t') =~ /^([^:]+):([^@]+)@(https?:\/\/[^@\s]+)/
                        if (matcher.matches()) {
                            String remoteUrl = matcher.group(3).replaceAll('\b',':').replaceAll('\t','@')
                            if (uri?.toString()?.startsWith(remoteUrl)) {
                                git.url = uri.toString()
                                git.username = matcher.group(1).replaceAll('\b',':').replaceAll('\t','@')
                                git.password = matcher.group(2).replaceAll('\b',':').replaceAll('\t','@')
                                git.credentialsProvider = new UsernamePasswordCredentialsProvider(git.username, git.password)
                            }
                            return true
                        }
                    }
                }
            }
            project.logger.debug("git.url=${git.url}")
            project.logger.debug("git.username=${git.username}")
            project.logger.debug("git.password=${git.password ? '******' : git.password}")
            git
        }
    }

    /**
     * Searches upward from the project directory for a ".git" folder; if the filesystem root is
     * reached without one, dir becomes null and null is returned.
     */
    static GitHelper open(final Project project) {
        File dir = project.projectDir
        while (dir != null && ! new File(dir, ".git/").exists())
            dir = dir.parentFile

        return GitHelper.open(project, dir)
    }

    @Override
    FetchCommand fetch() {
        // Same pattern as push, tag and pull.
        return credentialsProvider ? super.fetch().setCredentialsProvider(credentialsProvider)  : super.fetch()
    }

    @Override
    PushCommand push() {
        return credentialsProvider ? super.push().setCredentialsProvider(credentialsProvider)  : super.push()
    }

    @Override
    TagCommand tag() {
        return credentialsProvider ? super.tag().setCredentialsProvider(credentialsProvider)  : super.tag()
    }

    @Override
    PullCommand pull() {
        return credentialsProvider ? super.pull().setCredentialsProvider(credentialsProvider)  : super.pull()
    }
}
