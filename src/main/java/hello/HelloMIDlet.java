package hello;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AdController;
import unnamed.AdItem;
import unnamed.ImageDownloadListener;
import unnamed.ImageDownloader;
import unnamed.HttpGetTask;
import unnamed.ReportSession;
import unnamed.ResponseHandler;
import unnamed.ResultCodes;
import unnamed.StringUtils;

/**
 * <code>HelloMIDlet</code> is the main class of the money tracker application.
 *
 */
public class HelloMIDlet extends MIDlet implements CommandListener, ImageDownloadListener, ResponseHandler {

    private boolean paused = false;
     private RecordStore recordStore = null;

    /** exitCommand field. */
    private Command exitCommand;
    private Command okCommand;
    private Command depositCommand;
    private Command expenseCommand;
    private Command setTargetCommand;
    private Command mainExitCommand;
    private Command clearDataCommand;
    private Command savedCommand;
    private Command dayRemainingCommand;
    private Command aboutCommand;
    private Command backCommand;
    private Command contactUsCommand;
    private Command sendCommand;
    private Command contactBackCommand;
    private Command helpCommand;
    private Command emailReportCommand;
    private Command helpBackCommand;
    private Command emailBackCommand;
    private Command sendReportCommand;

    /** moneyTrackerForm field. */
    private Form moneyTrackerForm;
    private TextField amountField;
    private Gauge expenseGauge;
    private Gauge savedGauge;
    private Gauge incomeGauge;
    private StringItem optimumExpenseItem;
    private StringItem remainingItem;
    private Form aboutForm;
    private StringItem developedByItem;
    private StringItem versionItem;
    private StringItem appNameItem;
    private Form contactForm;
    private TextField commentField;
    private TextField toEmail;
    private TextField subjectEmail;
    private TextField fromEmail;
    private Form helpForm;
    private StringItem appDescItem;
    private StringItem addEntryItem;
    private StringItem setTargetItem;
    private StringItem percentageItem;
    private StringItem dayRemainingItem;
    private Form emailReportForm;
    private TextField reportSendMail;
    private TextField reportComment;
    private StringItem previewEmail;

    /**
     * The HelloMIDlet constructor.
     */
    public HelloMIDlet() {
        // The store must be open before readRecords, which returns null when there are no records;
        // the defaults then stay in place.
        this.openRecStore();
        String rmsData = this.readRecords();
        try{
        if (rmsData!=null){
        // Field order is income, expense, saved, target, the same order saveData writes. For
        // example "1500,300,200,2000" gives income 1500 and target 2000.
        String[] data = StringUtils.split(rmsData, ",");
        System.out.println("rms: 0: "+data[0]);
        // Fields are assigned one by one. If a later field fails to parse, the earlier ones keep
        // their loaded values and the rest keep their defaults, because the catch below does
        // nothing.
        this.totalIncome = Integer.parseInt(data[0]);
        this.totalExpense = Integer.parseInt(data[1]);
        this.totalSaved = Integer.parseInt(data[2]);
        this.targetAmount = Integer.parseInt(data[3]);
        this.updateDisplay();
        }
        }catch(Exception e){
        
        }

    }

    /**
     * Starts the MIDlet by showing the main form.
     */
    public void startMIDlet() {
        switchDisplayable(null, getMoneyTracker());
        
    }

    /**
     * Resumes the MIDlet after it was paused.
     */
    public void resumeMIDlet() {
    }

    /**
     * Displays the specified <code>Alert</code>.
     * @param alert the <code>Alert</code> reference.
     * @param nextDisplayable the <code>Displayable</code> to be shown after the
     * Alert is dismissed.
     */
    public void switchDisplayable(final Alert alert, final Displayable nextDisplayable) {
        final Display display = getDisplay();

        if (alert == null) {
            // Shows nextDisplayable directly. The else branch shows the alert first and moves to
            // nextDisplayable when it is dismissed.
            display.setCurrent(nextDisplayable);

        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    //!--- GUI event handlers: user code begins here ---
    /**
     * Called by a <code>Displayable</code> to notify the application that a command has been invoked.
     * @param command the <code>Command</code> reference.
     * @param displayable the <code>Displayable</code> reference.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        // Commands are matched by reference, so each lazy getter must keep returning the same
        // instance it first created. A second Command with the same label would never match here.
        if (displayable == moneyTrackerForm) {
          try {
            //exit
            if (command == mainExitCommand) {
                // Data is saved before exitMIDlet, because exitMIDlet closes the record store.
                this.saveData();
                exitMIDlet();
		//deposit
            } else if (command == depositCommand) {
                // Deposit, Expense and Saved add the typed amount to their running total. A
                // NUMERIC field accepts a minus sign, so typing -100 takes 100 off, as the help
                // text describes. None of these totals reach the record store until Exit or Clear
                // Data calls saveData.
                totalIncome += Integer.parseInt(getAmountField().getString());
                updateDisplay();
		//expense
            } else if (command == expenseCommand) {
                totalExpense += Integer.parseInt(getAmountField().getString());
                updateDisplay();
		//target
            } else if (command == setTargetCommand) {
                targetAmount = Integer.parseInt(getAmountField().getString());
                updateDisplay();
		//saved
	} else if (command == savedCommand) {
                totalSaved += Integer.parseInt(getAmountField().getString());
                updateDisplay();
		//clear data
            } else if (command == clearDataCommand) {
                // The gauges are reset by hand here. updateDisplay would only raise the
                // missing-target alert once targetAmount is 0.
                totalIncome = 0;
                totalExpense = 0;
                totalSaved = 0;
                targetAmount = 0;
                // Saving right away makes the cleared totals survive even if the app is killed
                // before Exit.
                this.saveData();
                incomeGauge.setValue(0);
                expenseGauge.setValue(0);
                savedGauge.setValue(0);
                incomeGauge.setLabel("Income");
                expenseGauge.setLabel("Expense");
                savedGauge.setLabel("Saved");
		//day remaining
            } else if (command == dayRemainingCommand) {
                // Unlike Deposit, Expense and Saved, this one and Set Target replace their value
                // instead of adding to it. remainingDays is not written by saveData, so it starts
                // at 1 again after a restart.
                int days = Integer.parseInt(getAmountField().getString());
                // The cash in hand can't be spread over 0 days, so the days stay as they were.
                if (days != 0) {
                    remainingDays = days;
                }
                updateDisplay();
		//about
            } else if (command == aboutCommand) {
                switchDisplayable(null, getAboutForm());
            } else if (command == helpCommand) {
                switchDisplayable(null, getHelpForm());
            } else if (command == emailReportCommand) {
                // The preview text is built at the moment the form opens, so it reflects the
                // totals at that time. Send Report later appends this same text to the message
                // body.
                switchDisplayable(null, this.getEmailReportForm());
                this.getPreviewEmail().setText("Targetted amount: "+this.targetAmount+"\n" +
                        "Total Income: "+ this.totalIncome+"\n" +
                        "Total Expense: "+this.totalExpense+"\n" +
                        "Total Savings: "+this.totalSaved+"\n" +
                        "Report Geenrated at: "+new Date().toString());
            }
          } catch (NumberFormatException e) {
            // An empty Amount field, or a lone minus sign, is no number: the command leaves the
            // totals as they are.
          }

        } else if (displayable == aboutForm) {
            //back
            if (command == backCommand) {
                switchDisplayable(null, getMoneyTracker());
            } else if(command == contactUsCommand) {
                switchDisplayable(null, getContactForm());
            }

        } else if (displayable == contactForm) {
            if(command == contactBackCommand) {
                switchDisplayable(null, getAboutForm());
            }else if(command == sendCommand) {
                try {
                    // Each user value is URL-encoded so that '&', '=' or spaces in it cannot break
                    // up the query string.
                    String url = "http://mail.example/blackberry/ebook/askauthor2.php?from="+StringUtils.urlEncode(getFromEmail().getString())+
                            "&to="+StringUtils.urlEncode(getToEmail().getString())+
                            "&subject="+StringUtils.urlEncode(getSubjectEmail().getString())+
                            "&message="+ StringUtils.urlEncode(getCommentField().getString());
                    // Request id 1 is the value response() checks before it shows the success
                    // alert.
                    new HttpGetTask(url, this, 1);
                
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
         }else if (displayable == helpForm) {
             if(command == helpBackCommand) {
                switchDisplayable(null, getMoneyTracker());
             }
        }else if (displayable == emailReportForm) {
             if(command == emailBackCommand) {
                switchDisplayable(null, getMoneyTracker());
             }else if(command == sendReportCommand) {
                try {
                    // Only the recipient and comment come from the user. The sender is fixed, and
                    // the preview text from getPreviewEmail is sent along with the comment.
                    String url = "http://mail.example/blackberry/ebook/askauthor2.php?from=support@vendor.example"+
                            "&to="+StringUtils.urlEncode(this.getReportSendMail().getString())+
                            "&subject="+StringUtils.urlEncode("Report from "+StringUtils.appName)+
                            "&message="+ StringUtils.urlEncode(this.getReportComment().getString()+"\n"+this.getPreviewEmail().getText());
                    // Uses the same request id 1 as Contact Us, so both sends share one success
                    // alert in response().
                    new HttpGetTask(url, this, 1);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
             }

        }
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }

        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }

        return okCommand;
    }

    /**
     * Returns an initiliazed instance of depositCommand component.
     * @return the initialized component instance
     */
    public Command getDepositCommand() {
        if (depositCommand == null) {
            depositCommand = new Command("Deposit", Command.ITEM, 0);
        }

        return depositCommand;
    }

    /**
     * Returns an initiliazed instance of expenseCommand component.
     * @return the initialized component instance
     */
    public Command getExpenseCommand() {
        if (expenseCommand == null) {
            expenseCommand = new Command("Expense", Command.ITEM, 0);
        }

        return expenseCommand;
    }

    /**
     * Returns an initiliazed instance of setTargetCommand component.
     * @return the initialized component instance
     */
    public Command getSetTargetCommand() {
        if (setTargetCommand == null) {
            setTargetCommand = new Command("Set Target", Command.ITEM, 0);
        }

        return setTargetCommand;
    }

    /**
     * Returns an initiliazed instance of mainExitCommand component.
     * @return the initialized component instance
     */
    public Command getMainExitCommand() {
        if (mainExitCommand == null) {
            mainExitCommand = new Command("Exit", Command.EXIT, 0);
        }

        return mainExitCommand;
    }

    /**
     * Returns an initiliazed instance of moneyTrackerForm component.
     * @return the initialized component instance
     */
    public Form getMoneyTracker() {
        if (moneyTrackerForm == null) {
            // The amount field is item 0. soma_adWillShow inserts an ad at index 1, which places
            // it between the amount field and the income gauge. The items are appended rather
            // than passed to the constructor, since the emulator's Form cannot insert into a
            // form built from an item array.
            moneyTrackerForm = new Form(StringUtils.appName);
            moneyTrackerForm.append(getAmountField());
            moneyTrackerForm.append(getIncomeGauge());
            moneyTrackerForm.append(getExpenseGauge());
            moneyTrackerForm.append(getSavedGauge());
            moneyTrackerForm.append(getRemaining());
            moneyTrackerForm.append(getOptimumExpense());
            moneyTrackerForm.addCommand(getDepositCommand());
            moneyTrackerForm.addCommand(getExpenseCommand());
            moneyTrackerForm.addCommand(getSetTargetCommand());
            moneyTrackerForm.addCommand(getMainExitCommand());
            moneyTrackerForm.addCommand(getSavedCommand());
            moneyTrackerForm.addCommand(getClearDataCommand());
            moneyTrackerForm.addCommand(getDayRemainingCommand());
            moneyTrackerForm.addCommand(getAboutCommand());
            moneyTrackerForm.addCommand(getHelpCommand());
            moneyTrackerForm.addCommand(getEmailReportCommand());
            moneyTrackerForm.setCommandListener(this);
        }

        return moneyTrackerForm;
    }

    /**
     * Returns an initiliazed instance of amountField component.
     * @return the initialized component instance
     */
    public TextField getAmountField() {
        if (amountField == null) {
            // NUMERIC limits input to an optional minus sign and digits, which is what
            // Integer.parseInt expects in commandAction.
            amountField = new TextField("Amount", null, 32, TextField.NUMERIC);
        }

        return amountField;
    }

    /**
     * Returns an initiliazed instance of incomeGauge component.
     * @return the initialized component instance
     */
    public Gauge getIncomeGauge() {
        if (incomeGauge == null) {
            // The maximum is 100 because updateDisplay sets percentages of the target. Gauge
            // clamps values above 100 to 100 and below 0 to 0, while the label still shows the
            // true figure.
            incomeGauge = new Gauge("Income", false, 100, 0);
        }

        return incomeGauge;
    }

    /**
     * Returns an initiliazed instance of expenseGauge component.
     * @return the initialized component instance
     */
    public Gauge getExpenseGauge() {
        if (expenseGauge == null) {
            expenseGauge = new Gauge("Expense", false, 100, 0);
           }

        return expenseGauge;
    }

    /**
     * Returns an initiliazed instance of savedGauge component.
     * @return the initialized component instance
     */
    public Gauge getSavedGauge() {
        if (savedGauge == null) {
            savedGauge = new Gauge("Saved", false, 100, 0);
            }

        return savedGauge;
    }

    /**
     * Returns an initiliazed instance of savedCommand component.
     * @return the initialized component instance
     */
    public Command getSavedCommand() {
        if (savedCommand == null) {
            savedCommand = new Command("Saved", Command.ITEM, 0);
        }

        return savedCommand;
    }

    /**
     * Returns an initiliazed instance of clearDataCommand component.
     * @return the initialized component instance
     */
    public Command getClearDataCommand() {
        if (clearDataCommand == null) {
            clearDataCommand = new Command("Clear Data", Command.ITEM, 0);
        }
        
        return clearDataCommand;
    }

    /**
     * Returns an initiliazed instance of remainingItem component.
     * @return the initialized component instance
     */
    public StringItem getRemaining() {
        if (remainingItem == null) {
            remainingItem = new StringItem("Cash In Hand", null);
        }

        return remainingItem;
    }

    /**
     * Returns an initiliazed instance of dayRemainingCommand component.
     * @return the initialized component instance
     */
    public Command getDayRemainingCommand() {
        if (dayRemainingCommand == null) {
            dayRemainingCommand = new Command("Day Remaining", Command.ITEM, 0);
        }

        return dayRemainingCommand;
    }

    /**
     * Returns an initiliazed instance of optimumExpenseItem component.
     * @return the initialized component instance
     */
    public StringItem getOptimumExpense() {
        if (optimumExpenseItem == null) {
            optimumExpenseItem = new StringItem("Optimum Expense per Day:", null);
        }

        return optimumExpenseItem;
    }

    /**
     * Returns an initiliazed instance of aboutCommand component.
     * @return the initialized component instance
     */
    public Command getAboutCommand() {
        if (aboutCommand == null) {
            aboutCommand = new Command("About", Command.ITEM, 0);
        }

        return aboutCommand;
    }

    /**
     * Returns an initiliazed instance of aboutForm component.
     * @return the initialized component instance
     */
    public Form getAboutForm() {
        if (aboutForm == null)
        {
            aboutForm = new Form("About", new Item[] { getAppNameItem(), getVersionItem(), getDevelopedByItem() });
            aboutForm.addCommand(getBackCommand());
            aboutForm.addCommand(getContactUsCommand());
            aboutForm.setCommandListener(this);
                     }

        return aboutForm;
    }

    /**
     * Returns an initiliazed instance of appNameItem component.
     * @return the initialized component instance
     */
    public StringItem getAppNameItem() {
        if (appNameItem == null)
        {
           
            appNameItem = new StringItem("Application Name:", StringUtils.appName);
        }

        return appNameItem;
    }

    /**
     * Returns an initiliazed instance of versionItem component.
     * @return the initialized component instance
     */
    public StringItem getVersionItem() {
        if (versionItem == null)
        {
           versionItem = new StringItem("Version:", StringUtils.appVersion);
         }

        return versionItem;
    }

    /**
     * Returns an initiliazed instance of developedByItem component.
     * @return the initialized component instance
     */
    public StringItem getDevelopedByItem() {
        if (developedByItem == null)
        {
           
            developedByItem = new StringItem("Developed By:", StringUtils.vendorName);
        }

        return developedByItem;
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }

        return backCommand;
    }

    /**
     * Returns an initiliazed instance of contactUsCommand component.
     * @return the initialized component instance
     */
    public Command getContactUsCommand() {
        if (contactUsCommand == null) {
           contactUsCommand = new Command("Contact Us", Command.OK, 0);
        }

        return contactUsCommand;
    }

    /**
     * Returns an initiliazed instance of sendCommand component.
     * @return the initialized component instance
     */
    public Command getSendCommand() {
        if (sendCommand == null) {
            sendCommand = new Command("Send", Command.OK, 0);
         }

        return sendCommand;
    }

    /**
     * Returns an initiliazed instance of contactBackCommand component.
     * @return the initialized component instance
     */
    public Command getContactBackCommand() {
        if (contactBackCommand == null) {
            contactBackCommand = new Command("Back", Command.BACK, 0);
         }

        return contactBackCommand;
    }

    /**
     * Returns an initiliazed instance of contactForm component.
     * @return the initialized component instance
     */
    public Form getContactForm() {
        if (contactForm == null) {
            contactForm = new Form("Contact Us", new Item[] { getToEmail(), getFromEmail(), getSubjectEmail(), getCommentField() });
            contactForm.addCommand(getSendCommand());
            contactForm.addCommand(getContactBackCommand());
            contactForm.setCommandListener(this);
         }

        return contactForm;
    }

    /**
     * Returns an initiliazed instance of fromEmail component.
     * @return the initialized component instance
     */
    public TextField getFromEmail() {
        if (fromEmail == null) {
            fromEmail = new TextField("From:", null, 32, TextField.EMAILADDR);
         }

        return fromEmail;
    }

    /**
     * Returns an initiliazed instance of commentField component.
     * @return the initialized component instance
     */
    public TextField getCommentField() {
        if (commentField == null) {
            commentField = new TextField("Your Comments:", null, 1000, TextField.ANY);
         }

        return commentField;
    }

    /**
     * Returns an initiliazed instance of toEmail component.
     * @return the initialized component instance
     */
    public TextField getToEmail() {
        if (toEmail == null) {
            // UNEDITABLE keeps the contact recipient fixed. The user can only edit From, Subject
            // and Comments.
            toEmail = new TextField("To:", "support@vendor.example", 32, TextField.UNEDITABLE);
         }

        return toEmail;
    }

    /**
     * Returns an initiliazed instance of subjectEmail component.
     * @return the initialized component instance
     */
    public TextField getSubjectEmail() {
        if (subjectEmail == null) {
            subjectEmail = new TextField("Subject:", "Comments on "+StringUtils.appName+", v"+ StringUtils.appVersion, 100, TextField.ANY);
         }

        return subjectEmail;
    }

    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    public Command getHelpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("Help", Command.ITEM, 0);
            }

        return helpCommand;
    }

    /**
     * Returns an initiliazed instance of helpBackCommand component.
     * @return the initialized component instance
     */
    public Command getHelpBackCommand() {
        if (helpBackCommand == null) {
            helpBackCommand = new Command("Back", Command.BACK, 0);
          }

        return helpBackCommand;
    }

    /**
     * Returns an initiliazed instance of helpForm component.
     * @return the initialized component instance
     */
    public Form getHelpForm() {
        if (helpForm == null) {

            helpForm = new Form("Help", new Item[] { getAppDescItem(), getSetTargetItem(), getAddEntryItem(), getPercentageItem(), getDayRemainingItem() });
            helpForm.addCommand(getHelpBackCommand());
            helpForm.setCommandListener(this);
        }

        return helpForm;
    }

    /**
     * Returns an initiliazed instance of appDescItem component.
     * @return the initialized component instance
     */
    public StringItem getAppDescItem() {
        if (appDescItem == null) {
            appDescItem = new StringItem("What does this application do?", "This is a great application that will make your day to day minute to minute expenses, earnings and savings expressed in the best statistical manner and reduce your tension for everyday calculation. You can also set a target for your income as well as set the time during which you are going to achieve this. Then you just give your minute to minute transactions and see how easily you can see the achievements. So its just a gun of satisfaction that kills your tensed neurons from releasing serotonin neurotransmitters and makes your life more enjoyable. So lets make it your personal assistance on whom you can keep 100% faith.");
            }

        return appDescItem;
    }

    /**
     * Returns an initiliazed instance of addEntryItem component.
     * @return the initialized component instance
     */
    public StringItem getAddEntryItem() {
        if (addEntryItem == null) {
            addEntryItem = new StringItem("How to add expense/deposit/savings?", "To set the expense/deposit/savings amount you just open the application and you will see the cursor in the blank space. Just type the amount and go to the \u2018option\u2019 menu and select \u2018deposit/expense/savings\u2019. Then its done and you can see all statistics.");
            }

        return addEntryItem;
    }

    /**
     * Returns an initiliazed instance of setTargetItem component.
     * @return the initialized component instance
     */
    public StringItem getSetTargetItem() {
        if (setTargetItem == null) {
            setTargetItem = new StringItem("How to set a target amount?", "To set the target amount you just open the application and you will see the cursor in the blank space. Just type the amount of your target and go to the \u2018option\u2019 menu and select \u2018set target\u2019. Then its done and you can see all statistics.");
        }

        return setTargetItem;
    }

    /**
     * Returns an initiliazed instance of percentageItem component.
     * @return the initialized component instance
     */
    public StringItem getPercentageItem() {
        if (percentageItem == null) {
            percentageItem = new StringItem("What does the percentage graph mean?", "This is the most attractive statistical presentation of the modern times that shows the easiest way for any given data. Here you can see the percentage of your achievements- may be income in relation to target, expense in relation to your target and also the savings too. You can see how much you have done already to reach to your goal. Even if you make any faulty entry you can cancel it by typing the same amount in negative manner. If you want to cut 100 from any of your entered data then type -100 and enter it into the same sector so that it will be deducted. Don\u2019t clear all data. When one achievement will be gained then you can clear your all data.");
        }

        return percentageItem;
    }

    /**
     * Returns an initiliazed instance of dayRemainingItem component.
     * @return the initialized component instance
     */
    public StringItem getDayRemainingItem() {
        if (dayRemainingItem == null) {
            dayRemainingItem = new StringItem("What is day remaining?", "Day remaining means the number of days remaining to get the full achievement. If you set a number of days and enter into the \u2018day remaining\u2019 option then you can see how much you can expend everyday in maximum limit. So it will give you an idea of how to pass the next days to fulfill your achievement. This is another thing that human minds can not control- the expenses. So its definitely going to help you this time. Best of luck.");
        }

        return dayRemainingItem;
    }

    /**
     * Returns an initiliazed instance of emailReportCommand component.
     * @return the initialized component instance
     */
    public Command getEmailReportCommand() {
        if (emailReportCommand == null) {
            emailReportCommand = new Command("Email Report", Command.ITEM, 0);
        }

        return emailReportCommand;
    }

    /**
     * Returns an initiliazed instance of sendReportCommand component.
     * @return the initialized component instance
     */
    public Command getSendReportCommand() {
        if (sendReportCommand == null) {
                        sendReportCommand = new Command("Send Report", Command.OK, 0);
            }

        return sendReportCommand;
    }

    /**
     * Returns an initiliazed instance of emailBackCommand component.
     * @return the initialized component instance
     */
    public Command getEmailBackCommand() {
        if (emailBackCommand == null) {
                        emailBackCommand = new Command("Back", Command.BACK, 0);
            }

        return emailBackCommand;
    }

    /**
     * Returns an initiliazed instance of emailReportForm component.
     * @return the initialized component instance
     */
    public Form getEmailReportForm() {
        if (emailReportForm == null) {

            emailReportForm = new Form("Email Report", new Item[] { getReportSendMail(), getReportComment(), getPreviewEmail() });
                        emailReportForm.addCommand(getSendReportCommand());
                        emailReportForm.addCommand(getEmailBackCommand());
                        emailReportForm.setCommandListener(this);
        }
        

        return emailReportForm;
    }

    /**
     * Returns an initiliazed instance of reportSendMail component.
     * @return the initialized component instance
     */
    public TextField getReportSendMail() {
        if (reportSendMail == null) {
            reportSendMail = new TextField("Your Email Address:", null, 100, TextField.EMAILADDR);
            }

        return reportSendMail;
    }

    /**
     * Returns an initiliazed instance of previewEmail component.
     * @return the initialized component instance
     */
    public StringItem getPreviewEmail() {
        if (previewEmail == null) {
            previewEmail = new StringItem("Preview:", null);
            }

        return previewEmail;
    }

    /**
     * Returns an initiliazed instance of reportComment component.
     * @return the initialized component instance
     */
    public TextField getReportComment() {
        if (reportComment == null) {
            reportComment = new TextField("Your Comments:", null, 32, TextField.ANY);
            }

        return reportComment;
    }

    //!--- Application subs ---

    /**
     * Returns the Display for this MIDlet.
     * @return reference to the Display for this MIDlet
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        ReportSession.closeSession();
        // Passing a null displayable asks the device to put the MIDlet in the background before
        // shutdown.
        switchDisplayable(null, null);
        // The store is closed here after any saveData has already run. Nothing writes to it after
        // this point.
        this.closeRecStore();
         if (this.adController!=null)
            this.adController.closeStore();
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/starts or resumes the MIDlet.
     */
    public void startApp() {
        // On a first start the UI is built and the session is configured once. After a pause only
        // the session is restarted, since pauseApp ended it.
        if(paused) {
            ReportSession.startSession(this, StringUtils.apiKey);
            resumeMIDlet();
        } else {
            startMIDlet();
            updateDisplay();
            ReportSession.setAppVersion(StringUtils.appVersion);
            ReportSession.setBluetoothEnabled(false);
            ReportSession.startSession(this, StringUtils.apiKey);
            // The ad controller shows the ad at index 1 of the main form once it has loaded.
            adController = new AdController();
            adController.midlet = this;
            new HttpGetTask(StringUtils.adUrl, adController, ResultCodes.CODE_PARSE_ADS);
        }
        paused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        ReportSession.endSession();
        paused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, the MIDlet must cleanup and release all resources
     */
    public void destroyApp(boolean unconditional) {

    }
  public int totalExpense = 0;
    public int totalSaved = 0;
    public int totalIncome = 0;
    public int targetAmount = 0;
    public int remainingDays = 1;
    public AdController adController;

    /**
     * Gauges show each total as a whole percent of targetAmount, using integer division with the
     * multiply done first. For example, income 1500 and target 2000 give 1500*100/2000 = 75.
     */
    public final void updateDisplay(){
if (targetAmount!=0)
        {
        
             int incomePercent = totalIncome * 100 / targetAmount;
            this.getIncomeGauge().setValue(incomePercent);
            this.getIncomeGauge().setLabel("Income - " + totalIncome+" - "+incomePercent+"%");
            int expensePercent = totalExpense * 100 / targetAmount;
            this.getExpenseGauge().setValue(expensePercent);
            this.getExpenseGauge().setLabel("Expense - " + totalExpense+" - "+expensePercent+"%");
            int savedPercent = totalSaved * 100 / targetAmount;
            this.getSavedGauge().setValue(savedPercent);
            this.getSavedGauge().setLabel("Saved - " + totalSaved+" - "+savedPercent+"%");
            // Cash in hand is income minus both expense and saved. For example, 1500 - 300 - 200 =
            // 1000.
            int remaining = this.totalIncome - this.totalExpense - this.totalSaved;
            this.getRemaining().setText(remaining+"");
            // Integer division spreads the cash in hand over remainingDays. For example, 1000 over
            // 3 days shows 333.
            int perDayRemaining = remaining/this.remainingDays;
            this.getOptimumExpense().setText(perDayRemaining+"");
        }else{
            // With no target the percentages cannot be computed. The alert is shown and the gauges
            // and labels keep their previous values.
            Alert a = new Alert("Target Amount missing","Please set target amount first", null, AlertType.WARNING);
            this.getDisplay().setCurrent(a);
        }
   
}

    public void openRecStore() {
        try {
            // Passing true creates the store on first use. On failure recordStore keeps its
            // previous value and only a message is printed.
            recordStore = RecordStore.openRecordStore("com.prologinc.expensedatastore", true);
           
        } catch (Exception e) {
            System.out.println("Exception in open store "+e.getMessage());
        }
    }

    public void closeRecStore() {

        try {
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // writing record

    public void writeRecord(String str) {
        // Only digits, minus signs and commas are written, so the platform's default encoding is
        // enough to read them back.
        byte[] rec = str.getBytes();
        try {
            recordStore.addRecord(rec, 0, rec.length);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // reading records from persistant memory; the last record wins.

    public String readRecords() {
        String receivedString = null;
        try {
            byte[] recData = new byte[10];
            int len;

            // Record ids in a RecordStore start at 1. Each loop pass overwrites receivedString, so
            // the last record read is the one returned.
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                // The buffer only ever grows to fit the largest record so far. len, not
                // recData.length, marks where the current record ends.
                if (recordStore.getRecordSize(i) > recData.length) {
                    recData = new byte[recordStore.getRecordSize(i)];
                }
                len = recordStore.getRecord(i, recData, 0);
                receivedString = new String(recData, 0, len);

                System.out.println("Record #" + i + ": " + new String(recData, 0, len));
                System.out.println("------------------------------");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return receivedString;
    }

    // deleting recordstore
    public void deleteRecStore() {
        // listRecordStores returns null when this suite owns no record stores, so there is nothing
        // to delete.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("com.prologinc.expensedatastore");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }// if
    }


    /**
     * The store is closed before it is deleted, because RecordStore.deleteRecordStore refuses to
     * delete a store that is still open. Deleting and reopening leaves exactly one record, so
     * readRecords finds only the latest totals.
     */
    private void saveData() {
        this.closeRecStore();
        this.deleteRecStore();
        this.openRecStore();
        // The comma-separated order must match the indexes the constructor reads: income, expense,
        // saved, target.
        String record = ""+this.totalIncome+","+this.totalExpense+","+this.totalSaved+","+this.targetAmount ;
        this.writeRecord(record);
    }

    

    public void soma_adDidReceive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_adDidFailToReceive() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_adWillShow(AdItem ad, String url) {
        ImageItem item;
        StringItem strItem;
        // Only one ad item is kept on the form. adItemIndex is -1 while none is shown. Otherwise
        // the old item at that index is removed before the new one goes in at index 1.
        if (ad !=null)
        {
            this.downloadImages(ad.beacons);
            // Any content type other than TXT is treated as a banner image. TXT becomes a
            // hyperlink StringItem showing the label.
            if (!ad.contentType.equalsIgnoreCase("TXT")) {
                System.out.println("banner type add"+ad.image.getHeight());
               item = new ImageItem(null,ad.image,ImageItem.LAYOUT_CENTER,"");
               item.addCommand(new Command("Visit Page", Command.ITEM, 0));
               // Both ad forms share visitPageListener, which opens whatever adUrl holds when the
               // command fires.
               item.setItemCommandListener(visitPageListener);

                if (adItemIndex!=-1){
                    this.getMoneyTracker().delete(adItemIndex);
                }
                this.getMoneyTracker().insert(1, item);
                adItemIndex = 1;
                // The label is stored as adUrl, so "Visit Page" always opens the most recently
                // shown ad.
                adUrl = ad.label;
            } else {
                strItem = new StringItem(null,ad.label,Item.HYPERLINK);
                strItem.addCommand(new Command("Visit Page", Command.ITEM, 0));
               strItem.setItemCommandListener(visitPageListener);
               if (adItemIndex!=-1){
                    this.getMoneyTracker().delete(adItemIndex);
                }
                this.getMoneyTracker().insert(1, strItem);
                adItemIndex = 1;
                adUrl = ad.label;
            }

        }
        System.out.println("in ad will show "+url);
    }

    public void soma_adWillClose() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_browserWillOpen() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_browserWillClose() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_newAdReceived(AdItem ad) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void soma_noAdsFound() {
        // The form stays as it is.
        System.out.println("in no ads found");
    }
    /**
     * platformRequest belongs to the MIDlet, so this anonymous listener calls it on the outer
     * HelloMIDlet instance.
     */
    public ItemCommandListener visitPageListener = new ItemCommandListener(){

        public final void commandAction(Command command, Item item) {
            try {
                platformRequest(adUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * -1 means no ad item is on the main form yet.
     */
    public int adItemIndex =-1;
    public String adUrl;



    /**
     * Nothing happens when the vector is null or empty. Otherwise one background thread works
     * through the URLs in order, so the caller's thread is not held up.
     */
    public final void downloadImages(final Vector beaconImages) {
      if (beaconImages != null && beaconImages.size() > 0) {
          Runnable imageDownloadRunnable = new Runnable() {
            public final void run() {
              for (int i = 0; i < beaconImages.size(); i++) {
                System.out.println("Starting to get beacon image");
                // Each entry's toString() is used as the URL. Its position i is passed along as
                // the index that imagedownloadComplete receives.
                new ImageDownloader(beaconImages.elementAt(i).toString(),
                   i, HelloMIDlet.this);
                System.out.println("FINISHED facing beacon");
              }
            }
          };
          new Thread(imageDownloadRunnable).start();
      }
    }

    public void imagedownloadComplete(Image img,int index) {
        
    }

    public void response(int responseCode, int reqId, String data) {
        // Success is only reported for a 200 response with request id 1. Any other code, whatever
        // the id, shows the network error alert.
        if (responseCode == HttpConnection.HTTP_OK) {
            if (reqId == 1) {
                
                Alert a = new Alert("Success","Mail Successfully sent",null,AlertType.CONFIRMATION);
                this.getDisplay().setCurrent(a);

            }
        }else{
        Alert a = new Alert("Error","Network Error",null,AlertType.ERROR);
                this.getDisplay().setCurrent(a);
        }
    }
}
