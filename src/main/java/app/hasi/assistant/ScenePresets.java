/*
 * Holds a fixed catalog of four ready-made scenes, each pairing a title and a short description
 * with the prompt text sent to the agent. all() returns the same shared list on every call.
 */
package app.hasi.assistant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class ScenePresets {
  static final class Preset {
    final String title;
    final String description;
    final String prompt;

    Preset(String title, String description, String prompt) {
      this.title = title;
      this.description = description;
      this.prompt = prompt;
    }
  }

  /**
   * Built once when the class loads, and wrapped read-only so no caller can add, remove or replace
   * presets. The order written here is the order callers get.
   */
  private static final List<Preset> PRESETS =
      Collections.unmodifiableList(
          Arrays.asList(
              new Preset(
                  "Notas de reunião",
                  "Registra a reunião, organiza os pontos e sugere próximos passos.",
                  "Quando eu pedir, organize minhas notas de reunião em resumo, decisões e próximos passos. Pergunte antes de enviar ou criar qualquer compromisso."),
              new Preset(
                  "Revisão da semana",
                  "Ajuda a revisar pendências e preparar a próxima semana.",
                  "Faça uma revisão semanal das minhas pendências, compromissos e prioridades. Mostre um resumo curto e sugira os próximos passos, sem executar nada sem minha confirmação."),
              new Preset(
                  "Acompanhamento de tarefas",
                  "Lembra o que ficou pendente e ajuda a acompanhar tarefas importantes.",
                  "Acompanhe esta tarefa e, quando eu abrir o chat, diga o que está pendente, o que mudou e qual é o próximo passo recomendado."),
              new Preset(
                  "Organizador de compras",
                  "Prepara uma lista de compras e confere o que ainda falta.",
                  "Ajude a organizar minha lista de compras, agrupando itens e identificando o que falta. Não compre, envie ou confirme nada sem minha autorização.")));

  private ScenePresets() {}

  /**
   * Returns the shared instance, not a copy, so any attempt to change it throws
   * UnsupportedOperationException.
   */
  static List<Preset> all() {
    return PRESETS;
  }
}
