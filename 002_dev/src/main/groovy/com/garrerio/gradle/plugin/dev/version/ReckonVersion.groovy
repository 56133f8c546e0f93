/*
 * Derives a semantic version for a Gradle project from Git: the nearest tag gives the base
 * version, the commit count since that tag and the branch shape the pre-release and build
 * metadata, and the scope decides which number is bumped. toString works as a lazy version value
 * that calls reckon only when no version is held. reckon opens the repository and fetches tags,
 * then calls last() and next(). These share lastVersion and gitCommits, so last() must run before
 * next(). release tags and pushes a version, then merges the current branch into configured
 * branches, while preReleaseCheck needs the git handle that reckon sets.
 */
package com.garrerio.gradle.plugin.dev.version

import cn.hutool.core.text.AntPathMatcher
import cn.hutool.core.util.StrUtil
import com.github.promeg.pinyinhelper.Pinyin
import com.garrerio.gradle.plugin.dev.ReckonVersionConfig
import com.garrerio.gradle.plugin.dev.exception.ReleaseCheckException
import com.github.zafarkhaja.semver.UnexpectedCharacterException
import com.github.zafarkhaja.semver.Version
import org.eclipse.jgit.api.MergeResult
import org.eclipse.jgit.api.ResetCommand
import org.eclipse.jgit.transport.TagOpt
import org.gradle.api.Project

import java.text.SimpleDateFormat

/**
 * 版本推算
 **/
class ReckonVersion implements Serializable {

    Project project
    String version
    GitHelper git
    Boolean isRelease
    String scope = 'patch'
    Boolean cache = true

    /** last tag version */
    Version lastVersion
    /** last tag after commits  */
    int gitCommits = 0


    ReckonVersion(Project project, Boolean isRelease = null, Boolean cache = true) {
        this.project = project
        // Treat 'unspecified' and 'auto' as no version, so that toString reckons one.
        this.version = (['unspecified', 'auto'].contains(project.version)) ? null : project.version
        this.isRelease = isRelease
        this.cache = cache
    }

    @Override
    String toString() {
        if (project == project.rootProject) {
            // With cache on, the first reckon stores its result in version and later calls reuse
            // it. With cache off, every call reckons again, including a remote fetch.
            return !cache ? reckon() : version ?: reckon()
        } else {
            // A subproject takes the root project's version before reckoning its own, so all
            // projects share the root's value when it is set.
            return !cache ? reckon() : version ?: project.rootProject?.version?.toString() ?: reckon()
        }
    }

    /**
     * 推算版本
     */
    String reckon() {
        try {
            // Both the dotted and the underscore property names are accepted. In next, any value
            // other than major or minor falls through to a patch bump.
            scope = project.findProperty("version.scope") ?: project.findProperty("version_scope") ?: "patch"
            // A constructor argument skips the property lookup. A missing property gives false,
            // and once this field is set it is kept for later calls.
            if (isRelease == null) {
                isRelease = 'true'.equalsIgnoreCase(
                        project.findProperty("version.release")?.toString() ?: project.findProperty("version_release")?.toString())
            }
            // The repository is opened once and kept for later calls.
            git = git ?: GitHelper.open(project)
            if (git != null) {
                try {
                    project.logger.info("根据Git推算版本号...")
                    project.logger.info("repository: ${git.url}")

                    // A failed fetch is only logged, so reckoning continues from the local tags.
                    try {
                        git.fetch()
                                .setTagOpt(TagOpt.FETCH_TAGS)
                                .call()
                    } catch (Exception e) {
                        project.logger.info("fetch err", e)
                        project.logger.warn("\033[33m提示: 无法连接到 Git 远程仓库，根据本地信息推算版本 \033[0m")
                    }

                    lastVersion = last()
                    version = next(scope, isRelease).toString()

                    project.logger.quiet("reckon version: ${lastVersion.toString()}  ->  ${version}")
                } catch (Exception e) {
                    project.logger.warn("version warn", e)
                    // 推算失败时沿用已有版本，否则以编译时间作为版本号
                    version = version ?: new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                }
            } else {
                project.logger.warn("非 Git 项目，已跳过版本推算")
                // Without a repository, the build time is used as the version.
                version = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
            }

            return version
        } catch (Exception e) {
            project.logger.error("reckon version err", e)
            return version ?: new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
        }
    }

    /**
     * 获取 Git 当前版本信息（tag & commits）
     */
    Version last() {
        // The parse runs once per instance, and lastVersion caches the result.
        if (!lastVersion) {
            int commits = 0
            String tagVersion = ''
            // 解析上一版本号
            try {
                String describe = git?.describe()?.call() ?: ''
                project.logger.info("describe=${describe}")
                if (describe) {
                    tagVersion = describe
                    // For example, "1.2.0-5-gabc1234" splits into [1.2.0, 5, gabc1234]. Its tail
                    // "5-gabc1234" matches, giving 5 commits and the tag "1.2.0". A tail that does
                    // not match leaves the whole describe string as the tag.
                    def arr = describe?.tokenize('-')
                    String end = arr?.drop(arr?.size() - 2)?.join('-') ?: ''
                    def matcher = end =~ '^(\\d+)-g[a-zA-Z0-9]{7}$'
                    if (matcher && matcher.matches()) {
                        commits = matcher.group(1)?.toInteger() ?: 0
                        tagVersion = arr.dropRight(2).join('-')
                    }
                }
            } catch (Exception e) {
                project.logger.warn("解析上一版本号失败: {}", e.message)
                project.logger.info("describe err", e)
            }
            this.gitCommits = commits
            // A tag that is not valid semver, or no tag at all, falls back to 0.0.1.
            this.lastVersion = Version.tryParse(tagVersion).orElse(Version.of(0, 0, 1))
        }
        return lastVersion
    }

    /**
     * 推算版本
     * @return next version
     */
    Version next() {
        return next(scope, isRelease)
    }

    /**
     * 推算版本
     * @param scope major/minor/patch，major + 1 / minor + 1 / patch + 1
     * @return next version
     */
    Version next(String scope) {
        return next(scope, isRelease)
    }

    /**
     * 推算版本
     * @param isRelease
     * @return next version
     */
    Version next(boolean isRelease) {
        return next(scope, isRelease)
    }

    /**
     *
     * @param scope          major/minor/patch，major + 1 / minor + 1 / patch + 1
     * @param release        当前是否为正式版本推算
     * @return  next version
     */
    Version next(String scope, boolean release) {
        project.logger.info("next release=${release}")
        // Uses default settings when the reckonVersion extension is not registered.
        ReckonVersionConfig reckonVersionConfig = project.extensions.findByName("reckonVersion") ?: new ReckonVersionConfig()
        String branch = git.repository.branch
        boolean isClean = git.status().call().isClean()
        // A clean tree with no commits after the tag returns the tag's version unchanged.
        if (!isClean || gitCommits > 0) {
            Version.Builder builder = lastVersion.toBuilder()
            String stage = reckonVersionConfig.branches.stage(branch, release)
            // 修改预发布版本号
            if (stage) {
                // For example, stage "beta" with 5 commits since the tag gives the pre-release
                // "beta.5".
                builder.setPreReleaseVersion(stage)
                if (gitCommits > 0) {
                    builder.addPreReleaseIdentifiers(gitCommits.toString())
                }
            } else {
                builder.unsetPreReleaseVersion()
            }

            if (!release) {
                // 添加 metadata 信息
                if (!['master', 'main', 'test'].contains(branch) && !branch.startsWith("release")) {
                    // 例如 "feature/添加功能" 格式化为 "TianJiaGongNeng"
                    branch = branch.tokenize('/').last().split("").collect {
                        if (Pinyin.isChinese(it.charAt(0))) {
                            it = " " + Pinyin.toPinyin(it.charAt(0)).toLowerCase() + " "
                        } else if (!Character.isLetterOrDigit(it.charAt(0))) { // 替换分支名中的特殊字符
                            it = " "
                        }
                        return it
                    }.join('').split(' ').collect { StrUtil.upperFirst(it) }.join('')
                    builder.setBuildMetadata(branch)
                }

                if (isClean) {
                    // 添加 commit
                    String commitName = git.log().call().iterator().next()?.name
                    if (commitName) {
                        commitName = commitName.length() > 7 ? commitName.substring(0, 7) : commitName
                        builder.addBuildIdentifiers(commitName)
                    }
                } else {
                    // A dirty tree gets a timestamp build identifier instead of a commit id.
                    builder.addBuildIdentifiers(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                }

                try {
                    // This trial build catches characters that semver rejects. If it fails, all
                    // build metadata is dropped, so the final build below succeeds.
                    builder.build()
                } catch (UnexpectedCharacterException e) {
                    project.logger.warn("version warn", e)
                    project.logger.warn("\033[33m提示: 分支名或者编译信息存在特殊字符，将丢失部分版本信息，请检查 \033[0m")
                    builder.unsetBuildMetadata()
                }
            } else {
                builder.unsetBuildMetadata()
            }

            Version _version = builder.build()
            // 上一版本不低于当前推算版本时，按 scope 递增
            if (!lastVersion.isLowerThan(_version)) {
                if (scope == "major") {
                    _version = _version.nextMajorVersion()
                } else if (scope == "minor") {
                    _version = _version.nextMinorVersion()
                } else {
                    // 默认 patch
                    _version = _version.nextPatchVersion()
                }
                // The next*Version calls drop the pre-release, so only the numbers are copied to
                // keep the stage and build data.
                builder.setMajorVersion(_version.majorVersion())
                builder.setMinorVersion(_version.minorVersion())
                builder.setPatchVersion(_version.patchVersion())
            }

            return builder.build()
        } else {
            // Returns a rebuilt copy of the tag's version.
            return lastVersion.toBuilder().build()
        }
    }

    void release() {
        // Uses the version held by this instance, which is null unless it was reckoned or set.
        this.release(this.version)
    }

    void release(String scope, boolean release) {
        this.release(next(scope, release).toString())
    }

    /**
     * 发布版本，合并代码，添加 tag
     */
    void release(String version) {
        try {
            String currBranch = git.repository.branch
            project.logger.info("release on ${currBranch}")
            ReckonVersionConfig reckonVersionConfig = project.extensions.findByName("reckonVersion") ?: new ReckonVersionConfig()

            // Force update overwrites a local tag that has the same name.
            git.tag().setName(version).setMessage(version).setForceUpdate(true).call()
            git.push().setPushTags().call()

            // Lists local branches only, with the refs/heads/ prefix removed.
            List branches = git.branchList().call()?.collect { it.name.replaceFirst("refs/heads/", "") } ?: []
            List patterns = reckonVersionConfig?.branchesReleaseMergeInto
            project.logger.info("release merge, branches=${branches}, patterns=${patterns}")
            // 合并代码到相关分支
            AntPathMatcher matcher = new AntPathMatcher()
            branches.each { branch ->
                Comparator comparator = matcher.getPatternComparator(branch)
                // Sorts the shared pattern list in place for each branch. Every matching pattern
                // triggers its own checkout, merge and push for that branch.
                patterns.sort(comparator)
                patterns.each { pattern ->
                    if (matcher.match(pattern, branch) && branch != currBranch) {
                        // 合并代码
                        project.logger.info("merge into ${branch}")
                        git.checkout().setName(branch).call()
                        MergeResult result = git.merge().include(git.repository.resolve(currBranch)).call()
                        // 合并失败时还原目标分支且不推送，回到发布分支后中止
                        if (!result.mergeStatus.successful) {
                            git.reset().setMode(ResetCommand.ResetType.HARD).call()
                            git.checkout().setName(currBranch).call()
                            throw new Exception("${currBranch} 合并到 ${branch} 失败: ${result.mergeStatus}")
                        }
                        git.push().call()
                    }
                }
            }
            // Returns to the branch the release started from after the merges.
            git.checkout().setName(currBranch).call()
        } catch (Exception e) {
            project.logger.info("release err", e)
            try {
                // On any failure the local tag is deleted and the original exception is rethrown.
                git.tagDelete().setTags(version).call()
            } catch (Exception ex) {
                project.logger.info("git tagDelete err", ex)
            }
            throw e
        }

    }

    /**
     * 发布检查
     */
    void preReleaseCheck() {
        // git is only set by reckon, so the version is reckoned here when nothing has read it yet.
        if (!git) {
            reckon()
        }
        if (!git) {
            throw new ReleaseCheckException("非 Git 项目不支持当前操作")
        }
        if (!git.status().call().isClean()) {
            throw new ReleaseCheckException("存在未提交内容，请提交后重试")
        }
        try {
            // This plain fetch only confirms that the remote can be reached before a release.
            git.fetch().call()
        } catch (Exception e) {
            project.logger.info("git pull err", e)
            throw new ReleaseCheckException("无法连接到远程仓库，请稍候后重试")
        }
    }
}
