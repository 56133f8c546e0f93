/*
 * Shows a Swing window where a user picks a version increment scope, edits the proposed version
 * and releases it through the project's ReckonVersion. The constructor captures the task's project
 * version, and show() builds the window, wires the buttons and displays it on the event thread.
 * The radio buttons call next(), which writes a recomputed version into versionTextField, so it
 * depends on show() having built that field. The release button reads the field, calls release and
 * exits the JVM on success. A failure shows a red message in a panel that starts hidden.
 */
package com.garrerio.gradle.plugin.dev.view

import com.bulenkov.darcula.DarculaLaf
import com.garrerio.gradle.plugin.dev.version.ReckonVersion
import groovy.swing.SwingBuilder
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.UIManager
import javax.swing.border.Border
import org.gradle.api.DefaultTask

class ReleaseDialog {
    DefaultTask task
    ReckonVersion reckonVersion
    String version
    JTextField versionTextField
    ReleaseDialog(DefaultTask task) {
        this.task = task
        // reckonVersion stays null unless the project version is a ReckonVersion, while version
        // still takes the string form of whatever version is set.
        if(task.project?.version &&  task.project?.version instanceof ReckonVersion) {
            reckonVersion = task.project?.version
        }
        version = task.project?.version?.toString()
    }

    /**
     * Only usable after show() has assigned versionTextField.
     */
    void next(String scope) {
        version = reckonVersion.next(scope).toString()
        versionTextField.setText(version)
    }

    void show() {
        // Without a ReckonVersion neither next() nor release can work, so the window is refused.
        if(!reckonVersion) {
            throw new Exception("不支持当前操作")
        }
        // Sets the look and feel globally before any component is built, so every component picks
        // it up. Darcula reads the current label font while it sets up, so Swing's defaults load first.
        UIManager.getLookAndFeel()
        UIManager.setLookAndFeel( new DarculaLaf() )
        JFrame mainFrame
        JButton okButton
        JButton cancelButton
        JPanel messagePanel
        JLabel messageLabel
        mainFrame = new SwingBuilder().frame(
                title: '发布新版本',
                pack: true,
                alwaysOnTop: true,
                resizable: false,
                defaultCloseOperation: JFrame.EXIT_ON_CLOSE) {
            panel(layout: new BorderLayout()) {
                Border border = BorderFactory.createEmptyBorder(5, 10, 5, 10)

                panel(constraints: BorderLayout.CENTER, border: border) {
                    vbox() {
                        Dimension labelSize = new Dimension(80, 20)
                        FlowLayout flowLeft = new FlowLayout(FlowLayout.LEFT)
                        panel(layout: flowLeft) {

                            label(text: '递增范围: ', horizontalAlignment: JLabel.RIGHT, preferredSize: labelSize)
                            group = buttonGroup()
                            radioButton(text: 'major(主版本号)', buttonGroup: group, actionPerformed: { next('major') })
                            radioButton(text: 'minor(次版本号)', buttonGroup: group, actionPerformed: { next('minor') })
                            // Patch starts selected, but selecting it does not fire its action, so
                            // the field starts with the constructor's version rather than a
                            // next('patch') result.
                            radioButton(text: 'patch(修订号)', selected: true, buttonGroup: group, actionPerformed: { next('patch') })

                        }

                        panel(layout: flowLeft) {
                            label(text: '新版本号: ', horizontalAlignment: JLabel.RIGHT, preferredSize: labelSize)
                            versionTextField = textField(text: version, columns: 30)
                        }
                        messagePanel = panel(visible: false) {
                            messageLabel = label(text: '', foreground: Color.RED)
                        }
                    }
                }
                panel(constraints: BorderLayout.SOUTH, border: border) {
                    cancelButton = button(text: '取消', preferredSize: new Dimension(100, 30))
                    okButton = button(id: 'release', text: '发布', preferredSize: new Dimension(100, 30))
                }
            }
        }

        // Cancel, like the frame's close button with EXIT_ON_CLOSE, ends the whole JVM.
        cancelButton && cancelButton.addActionListener {
            System.exit(0)
        }

        okButton && okButton.addActionListener {
            try {
                // An empty field is turned into an exception so that it reaches the same red
                // message as a release failure.
                if(!versionTextField.text){
                    throw new Exception("新版本号不能为空")
                }
                version = versionTextField.text
                reckonVersion.release(version)
                mainFrame.dispose()
                JOptionPane.showMessageDialog(null, "${version} 发布成功", "提示", JOptionPane.INFORMATION_MESSAGE)
                System.exit(0)
            } catch (Exception e) {
                // If the field was empty, version was not reassigned, so the message names the
                // previous version. Repacking grows the frame to fit the revealed line.
                messageLabel.setText("${version} 发布失败: ${e.message}")
                messagePanel.setVisible(true)
                mainFrame.pack()
            }
        }

        // Runs on the event dispatch thread, and passing null centres the frame on the screen.
        EventQueue.invokeLater {
            mainFrame.setLocationRelativeTo(null)
            mainFrame.setVisible(true)
            okButton.requestFocusInWindow()
        }
    }
}
