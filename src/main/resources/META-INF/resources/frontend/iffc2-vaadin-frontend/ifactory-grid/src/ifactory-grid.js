import { PolymerElement, html } from '@polymer/polymer/polymer-element.js';

/**
 * <ifactory-grid>: the element of IFGridView, its toolbar (slot grid-toolbar) above its grid (slot ifgrid).
 */
class IfactoryGrid extends PolymerElement {
  static get template() {
    return html`
      <style>
        :host { display: flex; flex-direction: column; width: 100%; }
        #toolbar { display: flex; align-items: center; gap: var(--lumo-space-s, 0.5em); }
        #grid { display: flex; flex: 1; flex-direction: column; }
      </style>
      <div id="toolbar" part="toolbar"><slot name="grid-toolbar"></slot></div>
      <div id="grid" part="grid"><slot name="ifgrid"></slot></div>`;
  }

  static get is() {
    return 'ifactory-grid';
  }
}

customElements.define(IfactoryGrid.is, IfactoryGrid);
