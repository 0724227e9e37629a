import { PolymerElement, html } from '@polymer/polymer/polymer-element.js';

/**
 * <ifactory-img-viewer>: the image of IFImageViewer over the page, closed by its close control.
 */
class IfactoryImgViewer extends PolymerElement {
  static get template() {
    return html`
      <style>
        :host { position: fixed; inset: 0; z-index: 1000; display: flex; align-items: center; justify-content: center;
                background: rgba(0, 0, 0, 0.6); }
        img { max-width: 90%; max-height: 90%; }
        button { position: absolute; top: 1em; right: 1em; }
      </style>
      <img id="image" src="[[dataSrc]]" alt="[[imgAltText]]">
      <button id="close" title="[[closeTitle]]" aria-label$="[[closeElemAriaLabel]]" on-click="_close">&times;</button>`;
  }

  static get is() {
    return 'ifactory-img-viewer';
  }

  static get properties() {
    return {
      dataSrc: String,
      imgAltText: String,
      closeElemAriaLabel: String,
      closeTitle: String
    };
  }

  _close() {
    this.$server.close();
  }
}

customElements.define(IfactoryImgViewer.is, IfactoryImgViewer);
