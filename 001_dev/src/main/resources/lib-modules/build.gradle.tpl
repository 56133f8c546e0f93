// 批量发布各模块的 jar: gradle publish
// 每个模块的 build.gradle 设置 group、version、project.ext.artifactId 与 project.ext.repack

// 发布的目标仓库，请根据实际需要修改
ext.publishUrl = uri("${rootDir}/build/repository")

subprojects {
    apply plugin: 'base'
    apply plugin: 'maven-publish'

    afterEvaluate { module ->
        // 模块目录与其中的 jar 同名
        def jar = module.file(module.name)
        if (module.ext.repack) {
            // 重新打包: 去掉原有的 maven 信息与签名，以新的坐标发布
            jar = module.tasks.register('repackJar', Jar) {
                from module.zipTree(module.file(module.name))
                exclude 'META-INF/maven/**', 'META-INF/*.SF', 'META-INF/*.DSA', 'META-INF/*.RSA'
                archiveFileName = module.name
            }
        }
        module.publishing {
            publications {
                maven(MavenPublication) {
                    artifactId = module.ext.artifactId
                    artifact jar
                }
            }
            repositories {
                maven {
                    url = rootProject.ext.publishUrl
                }
            }
        }
    }
}
