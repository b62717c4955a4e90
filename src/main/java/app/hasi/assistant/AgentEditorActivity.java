package app.hasi.assistant;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class AgentEditorActivity extends Screen {
    private RoutineStore.Routine current; private EditText name, prompt; private Switch autoToggle;
    private LinearLayout timesBox, form, daysBox, weekRow1, weekRow2, monthBox, intervalBox;
    private TextView monthLabel, intervalLabel;
    private String provider = "opencode", skillId = "", mode = "days";
    /**
     * Seven bits, one per Calendar day (SUNDAY=1 as bit 0 through SATURDAY=7 as bit 6); 127 sets
     * all of them.
     */
    private int daysMask = Recurrence.ALL;
    private int dayOfMonth;  // dia do mês
    private int everyHours = 6;                                 // intervalo fixo (horas)
    private long startDate = System.currentTimeMillis();        // data de início
    private boolean autoRun = true;  // default LIGADO
    private final java.util.List<int[]> times = new java.util.ArrayList<>(); private TextView preview;
    private TextView autoDetail;
    private String pendingTitle = "", pendingPrompt = "";

    /**
     * Only the id is passed; onCreate looks the routine up again. A null routine opens an empty
     * editor.
     */
    static void open(Context c, RoutineStore.Routine routine) { Intent i=new Intent(c, AgentEditorActivity.class); if(routine!=null)i.putExtra("id", routine.id); c.startActivity(i); }
    static void open(Context c, String title, String prompt) { c.startActivity(new Intent(c, AgentEditorActivity.class).putExtra("title", title).putExtra("prompt", prompt)); }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String id=getIntent().getStringExtra("id");
        // An id with no matching routine leaves current null, so the screen behaves as a new
        // agent. If ids repeat, the last match wins.
        if(id!=null) for(RoutineStore.Routine r:RoutineStore.list(this)) if(r.id.equals(id)) current=r;
        dayOfMonth = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        // A stored routine's title and prompt override any passed in the intent. A new agent
        // starts with one 09:00 time.
        pendingTitle = getIntent().getStringExtra("title") != null ? getIntent().getStringExtra("title") : ""; pendingPrompt = getIntent().getStringExtra("prompt") != null ? getIntent().getStringExtra("prompt") : ""; if(current!=null){pendingTitle=current.title; pendingPrompt=current.prompt;} if(current!=null){ provider=current.provider; skillId=current.skillId; mode=current.frequency; daysMask=current.daysMask; dayOfMonth=current.dayOfMonth; startDate=current.startDate; everyHours=current.everyHours; autoRun=current.autoRun; times.addAll(Recurrence.times(current)); } else times.add(new int[]{9,0});
        // Keeps at least one time even when the stored routine yields none.
        if(times.isEmpty()) times.add(new int[]{9,0}); build();
    }
    private void build(){
        LinearLayout root=Ui.column(this); root.setBackgroundColor(Ui.BG); root.setFitsSystemWindows(true);
        LinearLayout top=Ui.row(this); top.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,4));
        Button back=Ui.button(this,"‹",false); back.setOnClickListener(v->finish());
        top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,44)));
        top.addView(Ui.title(this,current==null?"Novo agente":"Editar agente",24),Ui.weight1());
        root.addView(top,Ui.full());
        ScrollView scroll=new ScrollView(this); form=Ui.column(this); form.setPadding(Ui.dp(this,20),Ui.dp(this,8),Ui.dp(this,20),Ui.dp(this,24));
        scroll.addView(form); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        Button save=Ui.button(this,"Salvar agente",true); save.setOnClickListener(v->save());
        LinearLayout bottom=Ui.column(this); bottom.setPadding(Ui.dp(this,20),Ui.dp(this,8),Ui.dp(this,20),Ui.dp(this,16)); bottom.addView(save,Ui.full()); root.addView(bottom,Ui.full());
        setContentView(root); render();
    }
    private void render(){
        // render() rebuilds every view, so typed name and prompt are copied out first; otherwise
        // switching mode or toggling a day would wipe unsaved text. On the first call both fields
        // are still null and the intent or routine values are used instead.
        if(name!=null) pendingTitle=name.getText().toString(); if(prompt!=null) pendingPrompt=prompt.getText().toString(); form.removeAllViews();
        form.addView(Ui.sectionLabel(this,"O QUE FAZER"));

        name=field("Nome do agente",pendingTitle,false); form.addView(name);

        prompt=field("O que o agente deve fazer no horário",pendingPrompt,true); form.addView(prompt,topGap(10));
        form.addView(Ui.text(this,"Escreva a tarefa como você pediria no chat. Ela será enviada automaticamente.",13,Ui.MUTED),topGap(6));

        form.addView(section("QUANDO"),topGap(24));
        LinearLayout freq=Ui.row(this); Button days=chip("Semanal","days".equals(mode));
        days.setOnClickListener(v->setMode("days")); Button month=chip("Mensal","month".equals(mode));
        month.setOnClickListener(v->setMode("month")); Button every=chip("Intervalo","interval".equals(mode));
        every.setOnClickListener(v->setMode("interval")); freq.addView(days,Ui.weight1()); freq.addView(month,Ui.weight1());
        freq.addView(every,Ui.weight1()); form.addView(freq,topGap(4));
        // dias da semana (multi-seleção)
        daysBox=Ui.column(this); weekRow1=Ui.row(this); weekRow2=Ui.row(this);
        // Two rows starting on Monday: Monday to Thursday, then Friday to Sunday.
        final int[][] groups={{Calendar.MONDAY,Calendar.TUESDAY,Calendar.WEDNESDAY,Calendar.THURSDAY},{Calendar.FRIDAY,Calendar.SATURDAY,Calendar.SUNDAY}};
        for(int gi=0; gi<groups.length; gi++){
            LinearLayout row=groups[gi][0]==Calendar.MONDAY?weekRow1:weekRow2;
            for(final int d:groups[gi]){final Button b=chip(Recurrence.shortDay(d), Recurrence.hasDay(daysMask,d)); b.setOnClickListener(v->toggleDay(d)); row.addView(b,Ui.weight1());}
        }
        daysBox.addView(weekRow1); daysBox.addView(weekRow2, topGap(6));
        daysBox.addView(Ui.text(this,"Selecione um ou mais dias.",12,Ui.MUTED), topGap(6));
        form.addView(daysBox, topGap(10));
        // dia do mês
        monthBox=Ui.column(this);
        monthLabel=Ui.button(this,"Dia "+dayOfMonth+" de cada mês",false); monthLabel.setOnClickListener(v->chooseMonthDay());
        monthBox.addView(monthLabel); form.addView(monthBox,topGap(10));
        // intervalo fixo
        intervalBox=Ui.column(this);
        intervalLabel=Ui.button(this,("A cada "+everyHours+" horas"),false); intervalLabel.setOnClickListener(v->chooseInterval());
        intervalBox.addView(intervalLabel); form.addView(intervalBox,topGap(10));

        form.addView(section("HORÁRIOS"),topGap(24)); timesBox=Ui.column(this); form.addView(timesBox,topGap(4)); renderTimes();
        Button add=Ui.button(this,"+ Adicionar horário",false); add.setOnClickListener(v->pickTime(-1)); form.addView(add,topGap(8));
        preview=Ui.monoText(this,"",13,Ui.ACCENT_TEXT); form.addView(preview,topGap(12));

        form.addView(section("COMO EXECUTAR"),topGap(24));
        Button providerButton=Ui.button(this,"Provedor: "+Account.nameOf(provider),false);
        providerButton.setOnClickListener(v->chooseProvider(providerButton)); form.addView(providerButton,topGap(4));
        Button skillButton=Ui.button(this,"Skill: "+skillLabel(skillId),false);
        skillButton.setOnClickListener(v->chooseSkill(skillButton)); form.addView(skillButton,topGap(8));
        LinearLayout autoRow=Ui.row(this); autoRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout autoText=Ui.column(this); autoText.addView(Ui.title(this,"Executar sozinha",15));
        autoText.addView(Ui.text(this,"No horário, o HASi executa e avisa. Cartões são aprovados automaticamente nesta execução — pagamentos e compras continuam pedindo confirmação.",12,Ui.MUTED),topGap(3));
        autoRow.addView(autoText,Ui.weight1()); autoToggle=new Switch(this); autoToggle.setChecked(autoRun);
        autoToggle.setThumbTintList(ColorStateList.valueOf(Ui.ACCENT));
        autoToggle.setTrackTintList(ColorStateList.valueOf(Ui.CARD2));
        autoToggle.setOnCheckedChangeListener((v,c)->autoRun=c); autoRow.addView(autoToggle);
        form.addView(autoRow,topGap(12));

        // Runs after every box exists, because it sets visibility on all of them.
        applyModeVisibility();
        updatePreview();
    }
    private void setMode(String m){ mode=m; render(); }
    private void applyModeVisibility(){
        daysBox.setVisibility("days".equals(mode)?View.VISIBLE:View.GONE);
        monthBox.setVisibility("month".equals(mode)?View.VISIBLE:View.GONE);
        intervalBox.setVisibility("interval".equals(mode)?View.VISIBLE:View.GONE);
        // Interval mode hides the time list, but its times are still passed to save().
        timesBox.setVisibility("interval".equals(mode)?View.GONE:View.VISIBLE);
    }
    private void toggleDay(int d){
        // Day d uses bit d-1 of the mask. Calendar.MONDAY is 2, so Monday is bit 1, value 2.
        if(Recurrence.hasDay(daysMask,d)) daysMask&=~(1<<(d-1)); else daysMask|=1<<(d-1);
        // Clearing the only selected day puts it back, so daysMask never becomes 0 through this
        // screen.
        if(daysMask==0) daysMask=1<<(d-1);  // nunca vazio
        render();
    }
    private void chooseMonthDay(){
        java.util.Calendar anchor=java.util.Calendar.getInstance(); anchor.setTimeInMillis(startDate);
        new android.app.DatePickerDialog(this,(view,y,mo,d)->{
            dayOfMonth=d;
            // The picker's month is 0-based, as Calendar expects. Picking a day also moves
            // startDate to that date at 00:00:00.000.
            java.util.Calendar picked=java.util.Calendar.getInstance(); picked.set(y,mo,d,0,0,0); picked.set(java.util.Calendar.MILLISECOND,0);
            startDate=picked.getTimeInMillis(); monthLabel.setText("Dia "+dayOfMonth+" de cada mês"); updatePreview();
        }, anchor.get(java.util.Calendar.YEAR), anchor.get(java.util.Calendar.MONTH), anchor.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }
    private void chooseInterval(){
        // A fixed list, so parseInt always succeeds.
        String[] hs={"1","2","3","4","6","8","12","24"}; new AlertDialog.Builder(this).setTitle("Repetir a cada").setItems(hs,(d,w)->{
            everyHours=Integer.parseInt(hs[w]); intervalLabel.setText("A cada "+everyHours+" horas"); updatePreview();
        }).show();
    }
    /**
     * The remove button does nothing when only one time is left, so the list never empties. Each
     * re-render recreates the rows, so captured indexes match the current list.
     */
    private void renderTimes(){ timesBox.removeAllViews(); for(int i=0;i<times.size();i++){final int index=i; int[] t=times.get(i); LinearLayout row=Ui.row(this); row.setPadding(Ui.dp(this,12),Ui.dp(this,10),Ui.dp(this,8),Ui.dp(this,10)); row.setBackground(Ui.outlined(this,Ui.CARD,12,Ui.OUTLINE,1)); TextView label=Ui.monoText(this,String.format(Locale.US,"%02d:%02d",t[0],t[1]),16,Ui.TEXT); row.addView(label,Ui.weight1()); Button remove=Ui.button(this,"×",false); remove.setOnClickListener(v->{ if(times.size()>1){times.remove(index); renderTimes(); updatePreview();} }); row.addView(remove,new LinearLayout.LayoutParams(Ui.dp(this,36),Ui.dp(this,36))); row.setOnClickListener(v->pickTime(index)); timesBox.addView(row,topGap(i==0?0:6)); } }
    /**
     * Index -1 adds a new time with the picker opening at 09:00. A non-negative index replaces
     * that entry. Duplicate times are accepted.
     */
    private void pickTime(int index){ int[] t=index>=0?times.get(index):new int[]{9,0}; new TimePickerDialog(this,(picker,h,m)->{ if(index>=0)times.set(index,new int[]{h,m}); else times.add(new int[]{h,m}); renderTimes(); updatePreview(); },t[0],t[1],true).show(); }
    private void chooseProvider(Button button){
        final String[] ids={"opencode","claude","codex"}; final String[] names={"Terminal HASi","Claude Code","Codex"};
        // A provider not in this list preselects the first entry.
        int checked=0; for(int i=0;i<ids.length;i++) if(ids[i].equals(provider)) checked=i;
        new AlertDialog.Builder(this).setTitle("Escolher provedor").setSingleChoiceItems(names,checked,(dialog,which)->{
            provider=ids[which]; button.setText("Provedor: "+names[which]); dialog.dismiss();
        }).show();
    }
    /**
     * Only enabled skills are offered. Entry 0 stands for no skill and maps to an empty id.
     */
    private void chooseSkill(Button button){
        final java.util.List<SkillStore.Skill> skills=new java.util.ArrayList<>();
        for(SkillStore.Skill skill:SkillStore.list(this)) if(skill.enabled) skills.add(skill);
        String[] names=new String[skills.size()+1]; String[] ids=new String[skills.size()+1];
        names[0]="Sem skill"; ids[0]=""; int checked=0;
        for(int i=0;i<skills.size();i++){ names[i+1]=skills.get(i).name; ids[i+1]=skills.get(i).id; if(ids[i+1].equals(skillId)) checked=i+1; }
        new AlertDialog.Builder(this).setTitle("Escolher skill (opcional)").setSingleChoiceItems(names,checked,(dialog,which)->{
            skillId=which==0?"":ids[which]; button.setText("Skill: "+names[which]); dialog.dismiss();
        }).show();
    }
    /**
     * This searches all skills, enabled or not. An id that matches none shows as unavailable.
     */
    private String skillLabel(String id){
        if(id==null||id.isEmpty()) return "Sem skill";
        for(SkillStore.Skill skill:SkillStore.list(this)) if(skill.id.equals(id)) return skill.name;
        return "Skill indisponível";
    }
    private String timesText(){ return Recurrence.timesText(times); }
    /**
     * Also handles a zero mask from a stored routine, which toggleDay cannot produce.
     */
    private void updatePreview(){ if(preview==null) return; if("days".equals(mode)&&daysMask==0){preview.setText("Selecione pelo menos um dia."); return;} long next=Recurrence.nextMillis(previewRoutine()); String out=new SimpleDateFormat("EEE, dd/MM 'às' HH:mm", new Locale("pt","BR")).format(new Date(next)); preview.setText("Próxima execução: "+out); }
    /**
     * Builds a routine that is never stored, only to compute the next run. Its single hour and
     * minute come from the first time in the list; text that fails to parse falls back to 09:00.
     */
    private RoutineStore.Routine previewRoutine(){ String ts=timesText(); String[] parts=ts.split(","); String[] pl=parts[0].trim().split(":"); int h=9,m=0; try{h=Integer.parseInt(pl[0]);m=Integer.parseInt(pl[1]);}catch(Exception ignored){} return new RoutineStore.Routine(current==null?"preview":current.id,"preview","preview",h,m,true,provider,skillId,mode,Calendar.MONDAY,dayOfMonth,startDate,daysMask,ts,everyHours,autoRun); }
    /**
     * Existing agents keep their enabled flag, and new ones start enabled. An exception from the
     * save or the upload shows its message and keeps the screen open.
     */
    private void save(){ try{ RoutineStore.save(this,current,name.getText().toString().trim(),prompt.getText().toString().trim(),timesText(),current==null||current.enabled,provider,skillId,mode,daysMask,dayOfMonth,startDate,everyHours,autoRun); CloudSyncManager.upload(this); Toast.makeText(this,"Agente salvo.",Toast.LENGTH_SHORT).show(); finish(); }catch(Exception ex){ Toast.makeText(this,"Não foi possível salvar: "+ex.getMessage(),Toast.LENGTH_LONG).show(); } }
    private TextView section(String s){ return Ui.sectionLabel(this,s); }
    private Button chip(String text,boolean active){ Button b=Ui.button(this,text,false); b.setBackground(Ui.outlined(this,active?Ui.ACCENT_SOFT:Ui.CARD,12,active?Ui.ACCENT:Ui.OUTLINE,active?2:1)); b.setTextColor(active?Ui.ACCENT_TEXT:Ui.TEXT); return b; }
    private EditText field(String hint,String value,boolean multi){ EditText e=new EditText(this); e.setHint(hint); e.setText(value); e.setTextColor(Ui.TEXT); e.setHintTextColor(Ui.MUTED); e.setInputType(multi?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE:InputType.TYPE_CLASS_TEXT); if(multi)e.setMinLines(4); e.setPadding(Ui.dp(this,14),Ui.dp(this,12),Ui.dp(this,14),Ui.dp(this,12)); e.setBackground(Ui.outlined(this,Ui.CARD,12,Ui.OUTLINE,1)); return e; }
    private LinearLayout.LayoutParams topGap(int dp){ LinearLayout.LayoutParams p=Ui.full(); p.topMargin=Ui.dp(this,dp); return p; }
}
