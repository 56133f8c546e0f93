/*
 * Keeps an ordered list of branch-name patterns, each mapped to a stage and a release stage. It is
 * built by chained branch calls, each of which returns the same list. Lookups match a concrete
 * branch name against the stored Ant-style patterns, and the most specific matching pattern wins.
 * contains, findByName, stage and releaseStage all resolve through findIndexByName and yield -1,
 * null or an empty string when nothing matches.
 */
package com.garrerio.gradle.plugin.dev.config

import cn.hutool.core.text.AntPathMatcher

/**
 * 分支 stage 映射关系
 */
class BranchStageList extends ArrayList<BranchStage> {

    /**
     * A single static matcher is shared by every instance.
     */
    static AntPathMatcher branchMatcher = new AntPathMatcher()

    static BranchStageList create() {
        new BranchStageList()
    }

    BranchStageList empty() {
        clear()
        this
    }

    BranchStageList branch(String name) {
        branch(name, '', '')
    }

    BranchStageList branch(String name, String stage) {
        branch(name, stage, '')
    }

    BranchStageList branch(String name, String stage, String releaseStage) {
        // A null or empty name adds nothing, but the list is still returned so the chain
        // continues.
        if (name) {
            add(new BranchStage(name, stage, releaseStage))
        }
        this
    }

    BranchStageList branch(List<String> names) {
        branch(names, '', '')
    }

    BranchStageList branch(List<String> names, String stage) {
        branch(names, stage, '')
    }

    BranchStageList branch(List<String> names, String stage, String releaseStage) {
        // Each name goes through the single-name overload, so blank names inside the list are
        // dropped as well.
        if (names && names.size() > 0) {
            names.each {
                branch(it, stage, releaseStage)
            }
        }
        this
    }

    List<String> branches() {
        collect { it.branch }
    }

    String stage(String branchName) {
        // The empty string is returned both for an unmatched branch and for a matched entry whose
        // stage is null or empty.
        findByName(branchName)?.stage ?: ''
    }

    String releaseStage(String branchName) {
        findByName(branchName)?.releaseStage ?: ''
    }

    String stage(String branchName, boolean release) {
        release ? releaseStage(branchName) : stage(branchName)
    }

    boolean contains(String branchName) {
        findIndexByName(branchName) >= 0
    }

    BranchStage findByName(String branchName) {
        int index = findIndexByName(branchName)
        index >= 0 ? get(index) : null
    }

    int findIndexByName(String branchName) {
        Comparator comparator = branchMatcher.getPatternComparator(branchName)

        // 按匹配精确度排序，取第一个匹配的分支模式
        List<String> branches = branches()
        // branches() builds a fresh list, so this sort leaves the order of entries in this list
        // unchanged.
        branches.sort(comparator)
        String found = branches.find { branchMatcher.match(it, branchName) }

        // When no pattern matches, found is null and the result is -1. When a pattern was added
        // twice, the earliest entry wins.
        findIndexOf { it.branch == found }
    }

    static void main(String[] args) {
        BranchStageList branches = BranchStageList.create()
                .branch('**', 'alpha', 'alpha')
                .branch(['main', 'master'], 'rc')
                .branch('test', 'beta', 'beta')
                .branch('release/**', 'rc')
                .branch('hotfix/**', 'rc')
                .branch('hotfix', 'rc')

        // Sample names cover exact names, nested release and hotfix paths, ref-prefixed names and
        // names caught only by '**'.
        String[] list = ['main', 'master', 'test', 'release', 'hotfix', 'release/hr0001', 'release/hr/hr0002', 'hotfix/hf001', 'refs/heads/hotfix/hf001', 'remotes/origin/hotfix/hf001', 'develop/tom', 'aaa', 'aaa/bbb']
        list.each {
            println("$it : ${branches.contains(it)} -> ${branches.findByName(it)}")
        }

        println(branches.collect { ".branch('${it.branch}', '${it.stage}', '${it.releaseStage}')" }.join('\n'))
    }
}
