package br.com.meldaria.ant;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * A local Subversion repository (file:// URL) that the tests commit into.
 */
public class SvnSupport {

	public final SVNURL url;

	public SvnSupport(File dir) throws SVNException {
		FSRepositoryFactory.setup();
		url = SVNRepositoryFactory.createLocalRepository(dir, true, false);
	}

	/**
	 * Commits, as author, a new file, or with copyFrom a copy of that folder at path.
	 */
	public long commit(String author, String message, String path, String copyFrom) throws SVNException {
		SVNRepository repo = SVNRepositoryFactory.create(url);
		repo.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager(author, new char[0]));
		long head = repo.getLatestRevision();
		String[] parts = path.split("/");
		String[] dirs = new String[parts.length - 1];
		boolean[] exists = new boolean[dirs.length];
		for (int i = 0; i < dirs.length; i++) {
			dirs[i] = (i == 0 ? "" : dirs[i - 1] + "/") + parts[i];
			exists[i] = repo.checkPath(dirs[i], head) != SVNNodeKind.NONE;
		}
		ISVNEditor editor = repo.getCommitEditor(message, null);
		editor.openRoot(-1);
		for (int i = 0; i < dirs.length; i++) {
			if (exists[i]) {
				editor.openDir(dirs[i], -1);
			} else {
				editor.addDir(dirs[i], null, -1);
			}
		}
		if (copyFrom != null) {
			editor.addDir(path, "/" + copyFrom, head);
			editor.closeDir();
		} else {
			editor.addFile(path, null, -1);
			editor.applyTextDelta(path, null);
			String checksum = new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(message.getBytes()), editor, true);
			editor.closeFile(path, checksum);
		}
		for (int i = 0; i < dirs.length; i++) {
			editor.closeDir();
		}
		editor.closeDir();
		return editor.closeEdit().getNewRevision();
	}
}
