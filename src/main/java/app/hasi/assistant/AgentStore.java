package app.hasi.assistant;

import android.content.Context;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts routines and skills to and from the JSON shape used by the server.
 */
final class AgentStore {
    private AgentStore(){}
    static JSONArray agentsForServer(Context context) throws Exception {
        JSONArray out=new JSONArray();
        for(int i=0;i<RoutineStore.cloudJson(context).length();i++){
            JSONObject routine=RoutineStore.cloudJson(context).getJSONObject(i); String title=routine.optString("title","").trim();
            // Routines with blank titles are not exported.
            if(title.isEmpty()) continue;
            JSONObject config=new JSONObject();
            // A routine without an id gets a fresh UUID on every export, so its localId changes
            // between uploads.
            String id=routine.optString("id",""); if(id.isEmpty()) id=UUID.randomUUID().toString();
            config.put("localId",id);
            config.put("routine",routine);
            // The prompt doubles as the description. Enabled defaults to true when absent.
            out.put(new JSONObject().put("name",title).put("description",routine.optString("prompt","")).put("config",config).put("enabled",routine.optBoolean("enabled",true)));
        }
        return out;
    }
    static JSONArray skillsForServer(Context context) throws Exception {
        JSONArray out=new JSONArray(); JSONArray skills=SkillStore.cloudJson(context);
        for(int i=0;i<skills.length();i++){
            // The skill id becomes the server name; skills with a blank id are skipped.
            JSONObject skill=skills.getJSONObject(i); String name=skill.optString("id","").trim(); if(name.isEmpty()) continue;
            JSONObject definition=new JSONObject(); definition.put("content",skill.optString("content",""))
                    .put("name",skill.optString("name",name)).put("description",skill.optString("description",""));
            out.put(new JSONObject().put("name",name).put("description",skill.optString("description",""))
                    .put("definition",definition).put("enabled",skill.optBoolean("enabled",true)));
        }
        return out;
    }
    static void restoreAgents(Context context, JSONArray agents) throws Exception {
        JSONArray routines=new JSONArray();
        for(int i=0;i<agents.length();i++){
            JSONObject agent=agents.optJSONObject(i); if(agent==null) continue;
            JSONObject config=agent.optJSONObject("config"); if(config==null) continue;
            JSONObject routine=config.optJSONObject("routine"); if(routine==null) continue;
            JSONObject copy=new JSONObject();
            Iterator<String> keys=routine.keys();
            while(keys.hasNext()){ String key=keys.next(); copy.put(key,routine.opt(key)); }
            // The agent's enabled flag replaces whatever the stored routine held.
            copy.put("enabled",agent.optBoolean("enabled",true)); routines.put(copy);
        }
        // When nothing usable arrives, restoreCloud is not called and local routines stay as they
        // are.
        if(routines.length()==0) return; RoutineStore.restoreCloud(context,routines);
    }
    static void restoreSkills(Context context, JSONArray skills) throws Exception {
        JSONArray out=new JSONArray();
        for(int i=0;i<skills.length();i++){
            JSONObject skill=skills.optJSONObject(i); if(skill==null) continue;
            JSONObject definition=skill.optJSONObject("definition"); if(definition==null) continue;
            // Skills with empty content are dropped.
            String content=definition.optString("content",""); if(content.isEmpty()) continue;
            // The server name becomes the local id again, with the definition's name preferred for
            // display.
            out.put(new JSONObject().put("id",skill.optString("name","")).put("name",definition.optString("name",skill.optString("name","")))
                    .put("description",skill.optString("description","")).put("content",content)
                    .put("enabled",skill.optBoolean("enabled",true)));
        }
        // An empty result leaves local skills untouched.
        if(out.length()==0) return; SkillStore.restoreCloud(context,out);
    }
}
