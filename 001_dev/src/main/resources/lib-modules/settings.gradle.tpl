// libCreateModules 为每个 jar 生成的目录都是一个模块
rootProject.name = 'lib-modules'

rootDir.eachDir { dir ->
    if (new File(dir, 'build.gradle').exists()) {
        include dir.name
    }
}
