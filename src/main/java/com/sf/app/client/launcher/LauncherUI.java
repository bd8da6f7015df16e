/*
 * A single Swing window that shows upgrade progress as a guide line, a percentage bar and a detail
 * line, and parents the warning and error dialogs. The frame is built and made visible on the
 * first getInstance call, and later calls return that same frame. Callers set the three texts
 * through the setters and read dialog answers as button indexes into the arrays from the two
 * button helpers.
 */
package com.sf.app.client.launcher;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * 升级进度窗口：提示信息、进度条和进度详情，以及基于该窗口的提示对话框。
 */
public class LauncherUI extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Set once by the first getInstance call and never cleared, so every later call returns the
	 * same frame.
	 */
	private static LauncherUI instance;

	private final JLabel guideLabel = new JLabel(" ");
	/**
	 * The range 0..100 makes the bar value the percent itself; the bar's model clamps values
	 * outside it, so 150 shows as 100.
	 */
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel progressLabel = new JLabel(" ");

	private LauncherUI() {
		super("客户端升级");
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		progressBar.setStringPainted(true);
		panel.add(guideLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(progressLabel, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(480, 140);
		setLocationRelativeTo(null);
		// The constructor shows the frame, so the first getInstance call is what makes the window
		// appear.
		setVisible(true);
	}

	public static synchronized LauncherUI getInstance() {
		if (instance == null) {
			instance = new LauncherUI();
		}
		return instance;
	}

	public void setGuideMessage(String message) {
		guideLabel.setText(message);
	}

	public void setProgressPercent(int percent) {
		progressBar.setValue(percent);
	}

	public void setProgressMessage(String message) {
		progressLabel.setText(message);
	}

	public void close() {
		dispose();
	}

	public void showWarn(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
	}

	public void showError(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	// 返回所选按钮的序号，关闭对话框时返回 -1
	public int showWarn(String title, String message, Object[] buttons) {
		// buttons[0] is the preselected choice, so the array must not be empty; the result indexes
		// into buttons, e.g. 1 for the second entry.
		return JOptionPane.showOptionDialog(this, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]);
	}

	/**
	 * Index 0 is retry and 1 is ignore, matching what showWarn with buttons returns.
	 */
	public Object[] getRetryIgnoreButtons() {
		return new Object[] { Messages.getString("button.retry"), Messages.getString("button.ignore") };
	}

	public Object[] getYesNoButtons() {
		return new Object[] { Messages.getString("button.yes"), Messages.getString("button.no") };
	}
}
