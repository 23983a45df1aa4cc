/*
 * Reads, saves and "save as" writes editor members on a remote system. It builds FUN requests,
 * sends them through the service gateway, copies the replies into an EDT component and reports
 * outcomes by firing EDTMessage events. Content goes to the server with "<br>" line ends and
 * escaped parentheses, and comes back with "\r\n" line ends. load is the common step: open,
 * openNew, refresh, examine and reload reach it through loadComponent, while save and saveAs call
 * it directly with a locking read before writing and call unlock on each of their paths. The
 * observer methods answer cursor, setup, remote-history and help events by filling component
 * fields from SuggestionsService or from setup attributes.
 */
package com.telbetix.comp.edt.dao;

import com.telbetix.comp.api.AbstractComponentDAO;
import com.telbetix.comp.api.TelbetixServiceGateway;
import com.telbetix.comp.edt.EDT;
import com.telbetix.comp.edt.EDTCursorActivityEvent;
import com.telbetix.comp.edt.EDTHelpAttributeValues;
import com.telbetix.comp.edt.EDTMessage;
import com.telbetix.comp.edt.EDTRemoteHistory;
import com.telbetix.comp.edt.SuggestionsService;
import com.telbetix.fun.FunHelper;
import com.telbetix.setup.SetupChangedEvent;
import com.telbetix.telbetix.connector.fun.FUN;
import com.telbetix.telbetix.connector.fun.FUNParser;

import it.zenviro.comp.gui.Webup;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;
import it.zenviro.setup.SetupFieldType;
import it.zenviro.transformer.RawData;
import it.zenviro.transformer.edt.Member;
import it.zenviro.transformer.edt.Script;
import it.zenviro.transformer.edt.TelbetixEDT;
import it.zenviro.transformer.smeupobj.TelbetixObject;

import java.text.MessageFormat;
import java.util.List;
import java.util.regex.Pattern;

import javax.enterprise.event.Event;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.New;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDTDAOTelbetix extends AbstractComponentDAO<EDT> implements EDTDAO {

	/**
	 * Line terminator of the content as the server exchanges it; adaptNewLine writes it and
	 * replaceBr reads it back.
	 */
	private static final String EIS_END_OF_LINE = "<br>";

	/**
	 * Matches only the CRLF pair, so a lone "\n" or "\r" in editor content reaches the server
	 * unchanged.
	 */
	private static final Pattern NEW_LINE_PATTERN = Pattern.compile("\\r\\n");

	private static final String NEW_LINE = "\r\n";

	private static final Logger LOGGER = LoggerFactory.getLogger(EDTDAOTelbetix.class);

	/**
	 * Exposed through the package-private accessors below; the requests in this class are sent
	 * through getTelbetixServiceGateway().
	 */
	@Inject
	private TelbetixServiceGateway serviceGateway;

	/**
	 * Carries the EDTMessage events that save and saveAs fire to report success, nothing to save,
	 * a change on disk or failure; read through getXedMessageSource.
	 */
	@Inject
	private Event<EDTMessage> edtMessageSource;

	@Inject
	private SuggestionsService suggestionsService;

	@Inject
	@New
	private Instance<EDT> edtInstance;

	/**
	 * Turns server content into editor text: each "<br>" not at the end becomes "\r\n" and a final
	 * one is dropped, so "A<br>B<br>" becomes "A\r\nB"; null gives an empty string.
	 */
	private static String replaceBr(String data) {
		if (null == data)
			return "";
		return data.replaceAll("<br>(?!$)", NEW_LINE).replaceAll("<br>$", "");
	}

	@Override
	public EDT buildComponent(String funName) {
		// A null fun name falls back to the locking read FUN.
		EDT comp = getXedInstance().get();
		comp.setFun(null == funName ? FunHelper.EDT_READ_FUN_LOCK.getFun() : funName);
		return comp;
	}

	@Override
	protected EDT reload(EDT component, String funToLaunch, Webup webup) {
		// Loads in OPEN mode without a lock, so any server message cancels the reload.
		return loadComponent(component, new FUNParser().parse(funToLaunch), "OPEN");
	}

	/**
	 * Loads the member named by fun without a lock and copies it into edt. A null fun returns edt
	 * unchanged, and a failed load returns null with edt untouched. The loaded content becomes the
	 * backup, which save later compares with the server copy to detect outside changes.
	 */
	private EDT loadComponent(EDT edt, FUN fun, String mode) {
		if (fun != null) {
			EDT newEDT = load(from(fun), false, mode);
			if (null == newEDT) {
				return null;
			}
			// The type is not carried by the FUN, so it comes from the member the user asked for,
			// or "TXT" when that member has none.
			newEDT.getMember().setType(null == edt.getMemberToOpen().getType() ? "TXT"
					: edt.getMemberToOpen().getType().toUpperCase());
			// In OPEN and SAVE_AS mode the description stays as the server returned it; in other
			// modes the requested member's description replaces it.
			if ("OPEN".equals(mode) || "SAVE_AS".equals(mode)) {
			} else {
				newEDT.getMember().setDescription(edt.getMemberToOpen().getDescription());
			}
			edt.setMember(newEDT.getMember());
			edt.setMustBeReloaded(false);
			edt.setContent(newEDT.getContent());
			edt.backup();
			// memberToOpen and memberForSaveAs get separate uppercased copies, so editing one
			// never changes the other or the loaded member; the loaded member's library, file,
			// name and type are all dereferenced here.
			Member memberToOpen = new Member();
			memberToOpen.setLibrary(newEDT.getMember().getLibrary().toUpperCase());
			memberToOpen.setFile(newEDT.getMember().getFile().toUpperCase());
			memberToOpen.setMember(newEDT.getMember().getMember().toUpperCase());
			memberToOpen.setDescription(newEDT.getMember().getDescription());
			memberToOpen.setType(newEDT.getMember().getType().toUpperCase());
			edt.setMemberToOpen(memberToOpen);
			Member memberForSaveAs = new Member();
			memberForSaveAs.setLibrary(newEDT.getMember().getLibrary().toUpperCase());
			memberForSaveAs.setFile(newEDT.getMember().getFile().toUpperCase());
			memberForSaveAs.setMember(newEDT.getMember().getMember().toUpperCase());
			memberForSaveAs.setDescription(newEDT.getMember().getDescription());
			memberForSaveAs.setType(newEDT.getMember().getType().toUpperCase());
			edt.setMemberForSaveAs(memberForSaveAs);
			edt.setDebugInfo(newEDT.getDebugInfo());
			edt.setExamineEnabled(true);
		}
		return edt;
	}

	/**
	 * Reads back the layout that loadFun, unlock and saveFun write: object 0 holds the member name
	 * as code and the file as parameter, object 1 holds the library as code. All three values are
	 * uppercased, so none may be null.
	 */
	private static Member from(FUN fun) {
		Member m = new Member();
		String member = fun.getTelbetixObjs()[0].getCodice();
		String file = fun.getTelbetixObjs()[0].getParametro();
		String library = fun.getTelbetixObjs()[1].getCodice();
		m.setFile(file.toUpperCase());
		m.setMember(member.toUpperCase());
		m.setLibrary(library.toUpperCase());
		return m;
	}

	/**
	 * Releases the lock with the unlock FUN. Returns true when any reply message has ERROR gravity
	 * or a level above 30, after sending the first reply message as a level-90 error; callers stop
	 * on true.
	 */
	private boolean unlock(Member member) {
		boolean highGravityError = false;
		FUN unlock = new FUNParser().parse(FunHelper.EDT_UNLOCK_FUN.getFun());
		unlock.setTelbetixObjs(0, new TelbetixObject("MB", member.getFile(), member.getMember()));
		unlock.setTelbetixObjs(1, new TelbetixObject("OJ", "*LIB", member.getLibrary()));
		LOGGER.info("Unlocking member: " + member);
		TelbetixEDT telbetixEDT = getTelbetixServiceGateway().get(TelbetixEDT.class, unlock.toString());
		if (anyErrorMessages(telbetixEDT.getMessages(), TelbeTixMessage.Gravity.ERROR)) {
			highGravityError = true;
			sendMessage(new EDT(), new TelbeTixMessage(90, "ERROR",
					telbetixEDT.getMessages().iterator().next().getMessage(), null));
		}
		return highGravityError;
	}

	TelbetixServiceGateway getServiceGateway() {
		return serviceGateway;
	}

	void setServiceGateway(TelbetixServiceGateway serviceGateway) {
		this.serviceGateway = serviceGateway;
	}

	private static FUN saveFun(Member member, String content) {
		return saveFun(member, content, member);
	}

	private static FUN saveFun(Member member, String content, Member orig) {
		FUN save = new FUNParser().parse(FunHelper.EDT_SAVE_FUN.getFun());
		save.setTelbetixObjs(0, new TelbetixObject("MB", member.getFile(), member.getMember().toUpperCase()));
		save.setTelbetixObjs(1, new TelbetixObject("OJ", "*LIB", member.getLibrary().toUpperCase()));
		String contentToSave = content;
		// Parentheses are escaped before being sent in the save input
		contentToSave = contentToSave.replace("(", "*{*").replace(")", "*}*");
		// Fills the input template of the save FUN with library, file, member name, content and
		// description as arguments 0 to 4. For example, content "f(x)\r\ny" is sent as
		// "f*{*x*}*<br>y<br>", and a null description becomes an empty string.
		save.setInput(MessageFormat.format(save.getInput(), new Object[] { member.getLibrary().toUpperCase(),
				member.getFile().toUpperCase(), member.getMember().toUpperCase(), adaptNewLine(contentToSave),
				null == member.getDescription() ? "" : member.getDescription() }));
		return save;
	}

	/**
	 * Null becomes an empty string; otherwise every CRLF becomes "<br>" and one more is appended,
	 * so "A\r\nB" becomes "A<br>B<br>" and an empty string becomes "<br>".
	 */
	private static String adaptNewLine(String data) {
		if (null == data)
			return "";

		return NEW_LINE_PATTERN.matcher(data).replaceAll(EIS_END_OF_LINE) + EIS_END_OF_LINE;
	}

	/**
	 * A message counts as an error when its level is above 30 or its gravity is ERROR; null or
	 * empty lists hold none.
	 */
	private static boolean anyErrorMessages(List<TelbeTixMessage> messages) {
		return anyErrorMessages(messages, null);
	}

	/**
	 * When ofGravity is set, a message of that gravity also counts. For example, a level-40
	 * message counts whatever its gravity, while a level-30 one counts only with ERROR gravity or
	 * the requested gravity. The first match returns true.
	 */
	private static boolean anyErrorMessages(List<TelbeTixMessage> messages, TelbeTixMessage.Gravity ofGravity) {
		if (null == messages || messages.isEmpty()) {
			return false;
		}

		for (TelbeTixMessage message : messages) {
			if (null != ofGravity && message.getGravity().equals(ofGravity)) {
				return true;
			}
			if (message.getLivello() > 30 || message.getGravity().equals(TelbeTixMessage.Gravity.ERROR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the locking or non-locking read FUN; lock is unboxed, so it must not be null. The
	 * member objects are written only when file, library and name are all set; otherwise the FUN
	 * keeps the objects it was parsed with.
	 */
	private static FUN loadFun(Member member, Boolean lock) {
		FUN read;
		if (lock) {
			String lockingFun = FunHelper.EDT_READ_FUN_LOCK.getFun();
			LOGGER.info("Using locking fun : " + lockingFun + " to load member " + member);
			read = new FUNParser().parse(lockingFun);
		} else {
			String noLockingFun = FunHelper.EDT_READ_FUN_NOLOCK.getFun();
			LOGGER.info("Using no-locking fun : " + noLockingFun + " to load member " + member);
			read = new FUNParser().parse(FunHelper.EDT_READ_FUN_NOLOCK.getFun());
		}
		if (null != member.getFile() && null != member.getLibrary() && null != member.getMember()) {
			read.setTelbetixObjs(0, new TelbetixObject("MB", member.getFile().toUpperCase(), member.getMember().toUpperCase()));
			read.setTelbetixObjs(1, new TelbetixObject("OJ", "*LIB", member.getLibrary().toUpperCase()));
		}
		return read;
	}

	/**
	 * Sends the read FUN, applies the checks of the given mode and returns a new EDT with member,
	 * content, backup and setup, or null when the load must stop. SAVE fails on any error message.
	 * OPEN requires a reply without messages, so any message is reported as a missing member. NEW
	 * requires messages, so a reply without any is reported as an existing member.
	 */
	private EDT load(Member m, boolean lock, String mode) {
		LOGGER.info("(Mode: " + mode + ")" + "Loading member: " + m);
		FUN fun = loadFun(m, lock);
		EDT edt = new EDT();
		TelbetixEDT telbetixEDT = getTelbetixServiceGateway().get(TelbetixEDT.class, fun);
		if ("SAVE".equals(mode)) {
			// checks for error during loading before saving
			if (anyErrorMessages(telbetixEDT.getMessages())) {
				// send error message to inform user about the issue
				sendMessage(edt,
						new TelbeTixMessage(60, "WARN",
								telbetixEDT.getMessages().iterator().next().getMessage(), null));
				// returns null in order to allow the calling method to finish immediately
				return null;
			}
		}
		if ("OPEN".equals(mode) || "SAVE_AS".equals(mode)) {
		} else {
			edt.getMemberToOpen().setDescription(telbetixEDT.getDescription());
		}
		edt.setMessages(telbetixEDT.getMessages());
		edt.setDebugInfo(telbetixEDT.getDebugInfo());
		// leggo dall'fun il nome del membro
		Member member = from(fun);
		// The member is read back from the FUN rather than from m, so a FUN whose objects carry no
		// file ends the load with null.
		if (null == member.getFile() || "".equals(member.getFile())) {
			return null;
		} else {
			if ("OPEN".equals(mode) && edt.getMessages().size() > 0) {
				sendMessage(edt, new TelbeTixMessage(60, "WARN",
						"Membro inesistente, operazione annullata.", null));
				return null;
			}
			if ("NEW".equals(mode) && !(edt.getMessages().size() > 0)) {
				sendMessage(edt, new TelbeTixMessage(60, "WARN",
						"Membro già esistente, operazione annullata.", null));
				return null;
			}
			if ("NEW".equals(mode) && edt.getMessages().size() > 0) {
				sendMessages(edt);
			}
			// The library reported by the server replaces the requested one.
			member.setLibrary(telbetixEDT.getLibrary());
			// A non-locking read in SAVE or SAVE_AS mode, as the verification reads from
			// loadComponent are, also releases the member, and an unlock error ends the load.
			if (!lock) {
				if (!"NEW".equals(mode) && !"OPEN".equals(mode) && unlock(member)) {
					return null;
				}
			}
			member.setDescription(telbetixEDT.getDescription());
			edt.setMember(member);
			// Content is stored in editor form and then backed up, so the backup equals the server
			// copy at load time.
			edt.setContent(replaceBr(telbetixEDT.getContent()));
			edt.backup();
			// apply setup
			applySetup(edt, telbetixEDT.getSetup());
			return edt;
		}
	}

	/**
	 * Writes edt only when the server copy still equals edt's backup and the editor text differs
	 * from it; the server copy is fetched with a locking read, and every path calls unlock.
	 * Example with backup "A": server "A" and editor "B" saves; server "C" and editor "B" reports
	 * MEMBER_CHANGED_ON_DISK and marks edt for reload; server "C" and editor "C" reports
	 * NOTHING_TO_SAVE and makes "C" the new backup.
	 */
	@Override
	public void save(EDT edt) {
		EDT tmp = load(edt.getMember(), true, "SAVE");
		if (null == tmp) {
			unlock(edt.getMember());
			return;
		}
		if (anyErrorMessages(tmp.getMessages())) {
			// send error message to inform user about the issue
			EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMember());
			edtMessage.setText(tmp.getMessages().iterator().next().getMessage());
			edtMessage.setComponent(edt);
			getXedMessageSource().fire(edtMessage);
			unlock(edt.getMember());
		} else {
			// Trailing blanks are removed and written back to edt before comparing, so the
			// comparisons and the saved text both use the trimmed form.
			String content = removeTrailingSpaces(edt.getContent());
			edt.setContent(content);
			tmp.getMember().setLibrary(edt.getMember().getLibrary().toUpperCase());
			tmp.getMember().setFile(edt.getMember().getFile().toUpperCase());
			tmp.getMember().setMember(edt.getMember().getMember().toUpperCase());
			tmp.getMember().setDescription(edt.getMember().getDescription());
			tmp.getMember().setType(edt.getMember().getType().toUpperCase());
			
			if (tmp.getContent().equals(edt.getBackup()) && !content.equals(tmp.getContent())) {
				/* 
				 * Condizioni di salvataggio:
				 * - il contenuto presente sul server è coincidente col contenuto iniziale del client (non è cambiato niente dall'esterno)
				 * - il contenuto che l'utente sta salvando è diverso dal contenuto presente sul server (ha delle modifiche che vuole salvare)
				 */
				LOGGER.info("Saving member: " + edt.getMember());
				boolean error = false;
				// A RuntimeException from the save is reported as an error message but leaves
				// error false. The finally block releases the lock whether or not the save threw,
				// and an unlock error ends the method before verification.
				try {
					error = save(saveFun(edt.getMember(), edt.getContent()));
				} catch (RuntimeException e) {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMember());
					edtMessage.setText(e.getMessage());
					edtMessage.setComponent(edt);
					getXedMessageSource().fire(edtMessage);
				} finally {
					if (unlock(edt.getMember())) {
						return;
					}
				}
				// verify saving
				loadComponent(edt, loadFun(edt.getMember(), false), "SAVE");
				// The member has just been reloaded without a lock in SAVE mode, which calls
				// unlock again. Success is declared when the reloaded content equals what was
				// sent; a mismatch is reported only when the save reply held errors.
				if (content.equals(edt.getContent())) {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.SUCCESS, edt.getMember());
					edtMessage.setComponent(edt);
					edtMessage.setText("Member successfully saved");
					getXedMessageSource().fire(edtMessage);
					edt.setNotSavedYet(false);
				} else if (error) {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMember());
					edtMessage.setText("Something went wrong saving member: \"" + edt.getMember() + "\"");
					edtMessage.setComponent(edt);
					getXedMessageSource().fire(edtMessage);
				}
			} else {
				// Reached when the server copy differs from the backup or the editor text equals
				// the server copy. Equal editor and server text means nothing to save; anything
				// else means the member changed on disk.
				if (content.equals(tmp.getContent())) {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.NOTHING_TO_SAVE, edt.getMember());
					edtMessage.setComponent(edt);
					edt.setNotSavedYet(false);	
					getXedMessageSource().fire(edtMessage);
					// Aligns the backup with the current server copy so later saves compare
					// against it.
					if (!edt.getBackup().equals(content)) {
						edt.backup();
					}
					unlock(edt.getMember());
				} else {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.MEMBER_CHANGED_ON_DISK, edt.getMember());
					edt.setMustBeReloaded(true);
					edtMessage.setText("Member changed on disk");
					edtMessage.setComponent(edt);
					getXedMessageSource().fire(edtMessage);
					// return the lock state to the status old as it was before opening the member
					unlock(edt.getMember());
				}
			}
		}
	}

	/**
	 * Returns true when the save reply holds an error message, so true means failure.
	 */
	private boolean save(FUN saveFun) {
		LOGGER.info("Saving member using fun: " + saveFun);
		RawData telbetixEDT = getTelbetixServiceGateway().get(RawData.class, saveFun);
		List<TelbeTixMessage> messages = telbetixEDT.getMessages();
		return anyErrorMessages(messages);
	}

	@Override
	public void open(EDT edt) {
		// Does nothing for a null component or a null member to open. The read takes no lock, and
		// in OPEN mode any server message cancels the open with a warning that the member does not
		// exist.
		if (null == edt || null == edt.getMemberToOpen()) {
			return;
		}
		FUN fun = loadFun(edt.getMemberToOpen(), false);
		// Clear history if passing to the new opened member
		if (!edt.getMember().equals(edt.getMemberToOpen())) {
			edt.clearHistory();
		}
		loadComponent(edt, fun, "OPEN");
	}

	@Override
	public void openNew(EDT edt) {
		// Works like open but in NEW mode: the load succeeds only when the server returns messages
		// for the requested member, and those messages are then sent on.
		if (null == edt || null == edt.getMemberToOpen()) {
			return;
		}
		FUN fun = loadFun(edt.getMemberToOpen(), false);
		// Clear history if passing to the new opened member
		if (!edt.getMember().equals(edt.getMemberToOpen())) {
			edt.clearHistory();
		}
		loadComponent(edt, fun, "NEW");
	}

	@Override
	public void examine(EDT edt) {
		// Loads another member without a lock to record it in edt's examine list while leaving the
		// editor text as it was.
		Member memberToExamine = edt.getMemberToExamine();
		// Salva il contenuto attuale nella memoria
		String toMemoryUnsavedContent = edt.getContent();
		if (null != memberToExamine) {
			// Make upper case
			memberToExamine.setFile(memberToExamine.getFile().toUpperCase());
			memberToExamine.setLibrary(memberToExamine.getLibrary().toUpperCase());
			memberToExamine.setMember(memberToExamine.getMember().toUpperCase());
			LOGGER.info("Loading member to examine : " + memberToExamine);
			EDT tmp = load(edt.getMemberToExamine(), false, "OPEN");
			if (null != tmp) {
				tmp.backupExamine(memberToExamine.getMember(), memberToExamine.getLibrary(), memberToExamine.getFile());
				// Reloading the current member replaces edt's content and backup with the server
				// copy. The content captured earlier is put back at the end, so unsaved edits
				// survive while the backup follows the server.
				loadComponent(edt, loadFun(edt.getMember(), false), "OPEN");
				// Only the first examine entry of the temporary EDT is added.
				edt.addLastExamineItem(tmp.getExamine().getFirst());
			}
		}
		// Ripristina il contenuto precedentemente salvato
		edt.setContent(toMemoryUnsavedContent);
	}

	Event<EDTMessage> getXedMessageSource() {
		return edtMessageSource;
	}

	void setXedMessageSource(Event<EDTMessage> edtMessageSource) {
		this.edtMessageSource = edtMessageSource;
	}

	Instance<EDT> getXedInstance() {
		return edtInstance;
	}

	void setXedInstance(Instance<EDT> edtInstance) {
		this.edtInstance = edtInstance;
	}

	@Override
	public void refresh(EDT edt) {
		// Reloads the current member without a lock in OPEN mode, replacing content and backup; if
		// the server returns any message, the component is left as it was.
		loadComponent(edt, loadFun(edt.getMember(), false), "OPEN");
	}

	/**
	 * Writes the editor content to memberForSaveAs. orig is captured before loadComponent replaces
	 * edt's member, so it still names the source member when a failed check reloads it. The target
	 * is read with a lock in SAVE_AS mode, which skips the OPEN and NEW existence checks and
	 * returns null only when the FUN has no file.
	 */
	@Override
	public void saveAs(EDT edt) {
		// Rimuove i tailing spaces
		String content = removeTrailingSpaces(edt.getContent());
		edt.setContent(content);
		// Memorizza l'oggetto member come orignale
		Member orig = edt.getMember();
		// Load del member di destinazione del SAVE AS
		EDT tmp = load(edt.getMemberForSaveAs(), true, "SAVE_AS");
		if (null == tmp) {
			unlock(edt.getMemberForSaveAs());
			return;
		}
		// The target's current content becomes tmp's backup before the comparison.
		tmp.backup();
		if (anyErrorMessages(tmp.getMessages())) {
			// send error message to inform user about the issue
			// l'errore viene preso dal tmp
			EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMemberForSaveAs());
			edtMessage.setText(tmp.getMessages().iterator().next().getMessage());
			edtMessage.setComponent(edt);
			getXedMessageSource().fire(edtMessage);
			unlock(edt.getMemberForSaveAs());
		} else {
			// When the target already holds the same text nothing is written; edt switches to the
			// target member and keeps only its last history entry.
			if (content.equals(tmp.getContent())) {
				// The content is equal to the content of the backup copy
				EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.NOTHING_TO_SAVE, edt.getMemberForSaveAs());
				edtMessage.setComponent(edt);
				getXedMessageSource().fire(edtMessage);
				edt.setMember(edt.getMemberForSaveAs());
				edt.backup();
				edt.setNotSavedYet(false);	
				unlock(edt.getMember());
				// Clear history but last
				edt.clearHistoryButLast();
			} else {
				// The content is different respect to the content of the backup copy
				LOGGER.info("Saving member: " + edt.getMemberForSaveAs());
				boolean error = false;
				try {
					// A RuntimeException is reported but leaves error false; the lock is released
					// afterwards, and an unlock error stops the method.
					error = save(saveFun(edt.getMemberForSaveAs(), content, orig));
				} catch (RuntimeException e) {
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMemberForSaveAs());
					edtMessage.setText(e.getMessage());
					edtMessage.setComponent(edt);
					getXedMessageSource().fire(edtMessage);
				}
				if (unlock(edt.getMemberForSaveAs())) {
					return;
				}
				// verify saving
				loadComponent(edt, loadFun(edt.getMemberForSaveAs(), false), "SAVE_AS");
				// The reload just done in SAVE_AS mode without a lock releases the target again
				// and points edt at it. Without save errors the target is read once more and
				// compared with the sent text.
				if (!error) {
					loadComponent(edt, loadFun(edt.getMemberForSaveAs(), false), "SAVE_AS");
					if (content.equals(edt.getContent())) {
						EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.SUCCESS, edt.getMember());
						edtMessage.setComponent(edt);
						edtMessage.setText("Member successfully saved");
						getXedMessageSource().fire(edtMessage);
						edt.setNotSavedYet(false);
						// Clear history but last
						edt.clearHistoryButLast();
						// History is cut back to its last entry, and the first history entry of
						// tmp is appended.
						edt.addLastHistoryItem(tmp.getHistory().getFirst());
					} else {
						// Something is wrong
						EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE,
								edt.getMemberForSaveAs());
						edtMessage.setText("Something went wrong saving member: \"" + edt.getMember() + "\"");
						edtMessage.setComponent(edt);
						getXedMessageSource().fire(edtMessage);
						// On a mismatch edt goes back to the original member.
						loadComponent(edt, loadFun(orig, false), "SAVE_AS");
					}
				} else {
					// When the save reply held errors, edt stays on the reloaded target and only
					// the error is reported.
					EDTMessage edtMessage = new EDTMessage(EDTMessage.Type.ERROR_SAVING_MESSAGE, edt.getMemberForSaveAs());
					edtMessage.setText("Something went wrong saving member: \"" + edt.getMemberForSaveAs() + "\"");
					edtMessage.setComponent(edt);
					getXedMessageSource().fire(edtMessage);
				}
			}
		}
	}

	/**
	 * Removes runs of spaces, tabs, vertical tabs and form feeds before each CRLF, so "a  \r\nb
	 * \r\n" becomes "a\r\nb\r\n"; blanks on a last line without CRLF, or before a lone "\n", stay.
	 */
	private static String removeTrailingSpaces(String content) {
		return content.replaceAll("[ \\t\\x0B\\f]+\\r\\n", NEW_LINE);
	}

	/**
	 * Observe new possible {@link EDTCursorActivityEvent event}
	 * saved into attribute
	 * 
	 * @param cursorActivityEvent
	 *            {@link EDTCursorActivityEvent}
	 */
	public void onCursorActivity(@Observes EDTCursorActivityEvent cursorActivityEvent) {
		// Looks only at the line under the cursor in the event's content, so the cursor line must
		// index an existing line. When a tag is found there, the tag and its attributes for the
		// member's script type are stored on the component; otherwise the previous values stay.
		EDT edt = cursorActivityEvent.getComponent();
		Script script = edt.getMember().getScriptType();
		SuggestionsService suggestionsService = getSuggestionsService();
		suggestionsService
			.findPotentialTag(SuggestionsService.lines(cursorActivityEvent.getContent()).get(cursorActivityEvent.getCursorPosition().getLine()))
			.ifPresent(t -> {
				edt.setCurrentAttributes(suggestionsService.allTelbetixTableAttributesFrom(script, t.getContent()));
				edt.setCurrentTag(t.getContent());
			});
	}

	public void setupChanged(@Observes SetupChangedEvent<EDT> event) {
		EDT comp = event.getComp();
		// Each flag is applied only when its attribute is present and non-empty. Any value but
		// "No", ignoring case, turns the flag on, so "no" disables it while "Yes" or "N" enables
		// it; absent attributes leave current settings.
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_READ_ONLY)) {
			String readOnly = comp.getResolvedAttrValue(SetupFieldType.EDT_READ_ONLY);
			comp.setReadOnly(!"No".equalsIgnoreCase(readOnly));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_SHOW_OPEN)) {
			String showOpen = comp.getResolvedAttrValue(SetupFieldType.EDT_SHOW_OPEN);
			comp.setShowOpen(!"No".equalsIgnoreCase(showOpen));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_SHOW_SAVE_AS)) {
			String showSaveAs = comp.getResolvedAttrValue(SetupFieldType.EDT_SHOW_SAVE_AS);
			comp.setShowSaveAs(!"No".equalsIgnoreCase(showSaveAs));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_LINE_NUMBER)) {
			String showLineNumbers = comp.getResolvedAttrValue(SetupFieldType.EDT_LINE_NUMBER);
			comp.setShowLineNumbers(!"No".equalsIgnoreCase(showLineNumbers));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_SHOW_REMOTE_HISTORY)) {
			String showRemoteHistory = comp.getResolvedAttrValue(SetupFieldType.EDT_SHOW_REMOTE_HISTORY);
			comp.setShowRemoteHistory(!"No".equalsIgnoreCase(showRemoteHistory));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_SHOW_IN_NEW_TAB)) {
			String showInNewTab = comp.getResolvedAttrValue(SetupFieldType.EDT_SHOW_IN_NEW_TAB);
			comp.setShowInNewTab(!"No".equalsIgnoreCase(showInNewTab));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_SHOW_EXAMINE)) {
			String showExamine = comp.getResolvedAttrValue(SetupFieldType.EDT_SHOW_EXAMINE);
			comp.setShowExamine(!"No".equalsIgnoreCase(showExamine));
		}
		// A non-numeric tab size is ignored after its stack trace is printed, so the previous size
		// stays.
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_TAB_SIZE)) {
			String tabSize = comp.getResolvedAttrValue(SetupFieldType.EDT_TAB_SIZE);
			try {
				comp.setTabSize(Integer.parseInt(tabSize));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_ENABLE_TO_MODIFY_LIBRARY)) {
			String modifyLibrary = comp.getResolvedAttrValue(SetupFieldType.EDT_ENABLE_TO_MODIFY_LIBRARY);
			comp.setEnableToModifyLibrary(!"No".equalsIgnoreCase(modifyLibrary));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_ENABLE_TO_MODIFY_FILE)) {
			String modifyFile = comp.getResolvedAttrValue(SetupFieldType.EDT_ENABLE_TO_MODIFY_FILE);
			comp.setEnableToModifyFile(!"No".equalsIgnoreCase(modifyFile));
		}
		if (comp.existsAndNotEmptyAttr(SetupFieldType.EDT_ENABLE_TO_MODIFY_MEMBER)) {
			String modifyMember = comp.getResolvedAttrValue(SetupFieldType.EDT_ENABLE_TO_MODIFY_MEMBER);
			comp.setEnableToModifyMember(!"No".equalsIgnoreCase(modifyMember));
		}
	}

	SuggestionsService getSuggestionsService() {
		return suggestionsService;
	}
	
	void setSuggestionsService(SuggestionsService suggestionsService) {
		this.suggestionsService = suggestionsService;
	}
	
	/**
	 * Load remote history for a specified component.
	 * 
	 * @param edtRemoteHistory
	 */
	public void loadRemoteHistory(@Observes EDTRemoteHistory edtRemoteHistory) {
		// Replaces the component's remote history with what SuggestionsService returns for it.
		EDT edt = edtRemoteHistory.getComponent();
		SuggestionsService suggestionsService = getSuggestionsService();
		edt.setCurrentRemoteHistory(suggestionsService.allTelbetixTableRemoteHistoryFrom(edt));
	}
	
	/**
	 * Load help attribute values for a specified component.
	 * 
	 * @param xEDHelpAttributeValues
	 */
	public void loadHelpAttributeValues(@Observes EDTHelpAttributeValues xEDHelpAttributeValues) {
		// Filter and parameter go from the event to SuggestionsService unchanged, and the result
		// replaces the component's help values.
		EDT edt = xEDHelpAttributeValues.getComponent();
		String filter = xEDHelpAttributeValues.getFilter();
		String parameter = xEDHelpAttributeValues.getParameter();
		SuggestionsService suggestionsService = getSuggestionsService();
		edt.setHelpAttributeValues(suggestionsService.allTelbetixTableHelpAttributeValuesFrom(edt, filter, parameter));
	}

}
